/*
 * Shows saved scenes from the scene table in lightdata.db as pages of nine tiles in a ViewFlipper,
 * paged by horizontal flings or CMD_FLING messages. GetDataFromDB fills config.SceneList,
 * UpdateScene rebuilds every page from that list, and config.curpage tracks the page shown.
 * Tapping a tile sends BLE_SCENE with the scene's list index. A long press or a CMD_EDIT message
 * opens a menu to edit, delete or rename the scene; delete and rename update the database and list
 * and set config.isModify, which onResume uses to redraw. Back or Menu asks to quit, then posts
 * CMD_FINISH to config.Mhandler.
 */
package com.welvabex.spectrum2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class sceneActivity extends Activity implements OnGestureListener {
	private SQLiteDatabase database;

	private ViewFlipper flipper;
	private ImageView sceneimg1;

	/**
	 * Static, so each new instance replaces the detector.
	 */
	public static GestureDetector detector;

	// each scene slot uses three consecutive view ids; the image is the middle one
	private OnClickListener OnSceneClick = new OnClickListener() {
		public void onClick(View v) {
			// Example: on page 1, the tile whose image id is sceneimg1 + 6 gives 1*9 + 6/3 = 11.
			// The byte cast wraps indexes above 127 to negative values.
			byte cnt = (byte) (config.curpage * 9 + (v.getId() - R.id.sceneimg1)
					/ 3);
			config.SendMsg(mHandler, config.BLE_SCENE, cnt);
		}
	};

	private OnLongClickListener OnLongSceneClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Same index as the tap listener. Returning false marks the long press as not
			// consumed.
			int id = config.curpage * 9 + (v.getId() - R.id.sceneimg1) / 3;
			ShowEdit(id);
			return false;
		}
	};

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.CMD_FLING:
				// A value of 2 moves to the next page and any other value moves back.
				fling(msg.getData().getByte("val"));
				break;
			case config.CMD_EDIT:
				ShowEdit(msg.getData().getByte("id"));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉题头
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.scene);

		// dispatchTouchEvent feeds this detector every touch on the screen.
		detector = new GestureDetector(this);

		flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

		// Must run before UpdateScene, which builds the pages from config.SceneList.
		GetDataFromDB();

		config.sceHandler = mHandler;
		UpdateScene();
	}

	protected void onResume() {
		// Rebuilds only when a change was flagged; the flag is cleared either way.
		if (config.isModify) {
			UpdateScene();
		}
		config.isModify = false;
		super.onResume();
	}

	private void UpdateScene() {
		int i;
		int cnt = 0;
		RelativeLayout im;
		TextView it;
		ImageView ig;
		View ll = null;
		Drawable dr;

		// All pages are rebuilt from scratch. curpage is reset to 0 at the end so it matches the
		// first page of the new set.
		flipper.removeAllViews();
		for (i = 0; i < config.SceneList.size(); i++) // 9 scenes per page
		{
			// A new page starts every nine scenes. With 11 scenes, pages are created at i = 0 and
			// i = 9, and the second page fills two tiles. Only filled tiles are made visible.
			if (cnt % 9 == 0) {
				ll = View.inflate(this, R.layout.scenelayout, null);
				flipper.addView(ll);
			}

			im = (RelativeLayout) ll
					.findViewById(R.id.spscenebtn1 + (cnt % 9) * 3);
			it = (TextView) ll.findViewById(R.id.scenename1 + (cnt % 9) * 3);
			ig = (ImageView) ll.findViewById(R.id.sceneimg1 + (cnt % 9) * 3);
			ig.setOnClickListener(OnSceneClick);
			ig.setOnLongClickListener(OnLongSceneClick);

			it.setText(config.SceneList.get(i).name);

			// A scene without a picture path gets the default colour-disc background; otherwise
			// the image is loaded from the stored file path.
			if (config.SceneList.get(i).pic == null) {
				im.setBackgroundResource(R.drawable.colordisc);
			} else {
				dr = Drawable.createFromPath(config.SceneList.get(i).pic);
				im.setBackground(dr);
			}
			im.setVisibility(android.view.View.VISIBLE);
			it.setVisibility(android.view.View.VISIBLE);
			cnt++;
		}
		config.curpage = 0;
	}

	/**
	 * Opens the database file under DBManager.DB_PATH, copies every row into a new scenestruct and
	 * closes it again. An empty table leaves the list empty, and UpdateScene then creates no
	 * pages.
	 */
	private void GetDataFromDB() {
		config.scenestruct tmpscene;
		config.SceneList.clear();
		database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
				+ "lightdata.db", null);
		Cursor cur = database.rawQuery("SELECT * FROM scene", null);
		if (cur != null && cur.moveToFirst()) {
			do {
				tmpscene = new config.scenestruct();

				tmpscene.id = cur.getInt(cur.getColumnIndex("id"));
				tmpscene.name = cur.getString(cur.getColumnIndex("name"));
				tmpscene.pic = cur.getString(cur.getColumnIndex("pic"));
				tmpscene.rule = cur.getString(cur.getColumnIndex("rule"));
				config.SceneList.add(tmpscene);
			} while (cur.moveToNext());
		}
		cur.close();
		database.close();
	}

	/**
	 * Does nothing with fewer than two pages. It moves forward only when not already on the last
	 * page, and back only when not on the first.
	 */
	public void fling(int lr) {
		if (flipper.getChildCount() >= 2) {
			if (lr == 2) {
				// Show The Left,并设置切换动画
				if (config.curpage < flipper.getChildCount() - 1) {
					config.curpage++;
					flipper.setInAnimation(AnimationUtils.loadAnimation(this,
							R.anim.left_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
							R.anim.left_out));
					flipper.showNext();
					return;
				}
			} else {
				// Show The Right,并设置切换动画
				if (config.curpage == 0)
					return;
				config.curpage--;
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_out));
				flipper.showPrevious();
				return;
			}

		}
	}

	/**
	 * The field is filled with the current name after the dialog is shown. OK writes the text into
	 * the list entry, saves it with SaveSceneToDB(curScene, 1), flags the change and rebuilds the
	 * pages.
	 */
	private void SetName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.rulename)).setIcon(
				android.R.drawable.ic_dialog_info);

		final MyEditText ledit = new MyEditText(this);
		builder.setView(ledit)
				.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								config.SceneList.get(config.curScene).name = ledit
										.getText().toString();
								DBManager
										.SaveSceneToDB(config.curScene, 1);
								config.isModify = true;
								UpdateScene();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.cancel), null).show();
		ledit.setText(config.SceneList.get(config.curScene).name);
	}

	/**
	 * tag is the list index and is stored in config.curScene, which SetName reads. Item 0 opens
	 * colorscene in edit mode, item 1 deletes and item 2 renames.
	 */
	private void ShowEdit(final int tag) {
		config.curScene = tag;
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.edit))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setItems(
						new String[] {
								getResources().getString(R.string.edit_scene),
								getResources().getString(R.string.delete),
								getResources().getString(R.string.rename) },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (which == 0) {
									Intent it = new Intent();
									it.setClass(sceneActivity.this,
											colorscene.class);
									it.putExtra("EDIT", true);
									startActivity(it);
								} else if (which == 1) {
									// The database row is deleted before the list entry, and both
									// use the same list index.
									DBManager.DeleteSceneFromDB(tag);
									config.SceneList.remove(tag);
									config.isModify = true;
									UpdateScene();
								} else {
									SetName();
								}
							}
						}).show();
	}

	public void OnAdd(View v) {
		Intent it = new Intent();
		it.setClass(this, colorscene.class);
		// The EDIT extra is the int 1 here, whereas ShowEdit puts the boolean true.
		it.putExtra("EDIT", 1);
		startActivity(it);
	}

	/**
	 * The detector sees every touch before the child views do, so a swipe that starts on a tile
	 * still turns the page. The result is true if either consumed the event.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	/**
	 * Returning true makes dispatchTouchEvent report every press as handled.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean ret = false;
		if (flipper.getChildCount() >= 2) {
			// A leftward drag of more than 60 px shows the next page and a rightward one shows the
			// previous page. Velocity is ignored.
			if (e1.getX() - e2.getX() > 60) {
				// Show The Left,并设置切换动画
				if (config.curpage < flipper.getChildCount() - 1) {
					config.curpage++;
					flipper.setInAnimation(AnimationUtils.loadAnimation(this,
							R.anim.left_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
							R.anim.left_out));
					flipper.showNext();
					ret = true;
				}
			} else if (e2.getX() - e1.getX() > 60) {
				// Show The Right,并设置切换动画
				if (config.curpage != 0) {
					config.curpage--;
					flipper.setInAnimation(AnimationUtils.loadAnimation(this,
							R.anim.right_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
							R.anim.right_out));
					flipper.showPrevious();
					ret = true;
				}
			}
		}
		return ret;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void OnAllOn(View v) {
		config.SendMsg(mHandler, config.BLE_CTRLALL, (byte) 1);
	}

	public void OnAllOff(View v) {
		config.SendMsg(mHandler, config.BLE_CTRLALL, (byte) 2);
	}

	/**
	 * Back and Menu both open the quit dialog and are consumed by returning true. Cancel does
	 * nothing, and Confirm posts CMD_FINISH before finishing this activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bb = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.quit)
					.setMessage(R.string.quitapp)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									config.Mhandler
											.sendEmptyMessage(config.CMD_FINISH);
									finish();
								}
							}).show();

		} else {
			bb = super.onKeyDown(keyCode, event);
		}
		return bb;
	}
}
