/*
 * Screen that builds or edits a scene: a background picture in ZoomScene and a set of lights in
 * config.SceneArray, with config.curPointBulb holding their indexes 0..n-1. A picture comes from
 * the gallery or the camera, passes through a square crop to b.jpg and is then copied into app
 * storage; request codes 1, 2 and 3 chain these steps through onActivityResult. OnBulb replaces
 * the light set from a multi-choice dialog. OnBtn turns the set into a JSON rule and stores it
 * with the picture path in config.SceneList and through DBManager.
 */
package com.welvabex.spectrum2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class colorscene extends Activity {
	private Button nextbtn;
	private ZoomScene zoomScene;
	private String pathofpic = null;
	private String newPath = null;
	private boolean isedit = false;
	private ListView lv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clrscene);
		nextbtn = (Button) findViewById(R.id.nextbtn);
		zoomScene = (ZoomScene) findViewById(R.id.imgscene);
		zoomScene.bringToFront();
		isedit = getIntent().getBooleanExtra("EDIT", false);
		nextbtn.setText(getString(R.string.ok));
		// SceneArray and the selection are shared and rebuilt on every open. Edit mode reloads them
		// from the stored rule; a new scene starts with the first light, if there is one.
		config.SceneArray.clear();
		config.curPointBulb.clear();
		if (isedit) {
			newPath = config.SceneList.get(config.curScene).pic;
			zoomScene.setbkground(newPath);
			AnalySceneRule(config.SceneList.get(config.curScene).rule);
		} else {
			if (config.lights.size() > 0) {
				// The list holds the config.lights object itself, so any change made to this scene
				// entry also shows in config.lights.
				config.SceneArray.add(config.lights.get(0));
				config.curPointBulb.add(0);
			}
		}
		zoomScene.SetAngle(0);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				zoomScene.drawLayout(null);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each JSON object becomes a new light with its stored name, address, colour, brightness and
	 * position. If a JSONException occurs, entries parsed before it stay in the lists; an empty
	 * rule, which is what OnSaveScene stores for a scene with no lights, adds nothing.
	 */
	private void AnalySceneRule(String m_Array) {
		try {
			JSONArray array = new JSONArray(m_Array);
			for (int i = 0; i < array.length(); i++) {
				config.light newle = new config.light();
				JSONObject obj = array.getJSONObject(i);
				newle.name = obj.getString("name");
				newle.address = obj.getString("addr");
				newle.Color = obj.getInt("color");
				newle.br = obj.getInt("br");
				newle.x = obj.getInt("x");
				newle.y = obj.getInt("y");
				config.SceneArray.add(newle);
				config.curPointBulb.add(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The crop is written to b.jpg in external storage rather than returned in the result.
	 * Deleting the old b.jpg first means a crop that writes nothing leaves copyFile no file to
	 * copy, so copyFile returns false.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		System.out.printf("crop w=%d h=%d\n", config.clrdisc_Radius * 2,
				config.clrdisc_Radius * 2);
		intent.putExtra("scale", true);
		intent.putExtra("outputX", config.clrdisc_Radius * 2);
		intent.putExtra("outputY", config.clrdisc_Radius * 2);
		intent.putExtra("return-data", false);
		File deletefile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/b.jpg");
		if (deletefile.exists()) {
			deletefile.delete();
		}
		pathofpic = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/b.jpg";
		intent.putExtra("output", Uri.fromFile(new File(pathofpic)));
		startActivityForResult(intent, 3);
	}

	// 复制文件
	public boolean copyFile(String oldPath, String newPath) {
		// Streams the file in 1444-byte chunks. Returns true after a full copy. Returns false when
		// the source is missing, in which case nothing is created, or when reading or writing
		// throws, in which case the partial destination is deleted.
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			File file = new File(newPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldfile); // 读入原文件
				FileOutputStream fs = new FileOutputStream(file);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				return true;
			}
		} catch (Exception e) {
			System.out.println("copy file error");
			e.printStackTrace();
			new File(newPath).delete();
		}
		return false;
	}

	/**
	 * The negative button opens the gallery under request 1; the positive button opens the camera
	 * under request 2, which writes its photo to a.jpg at the external storage root.
	 */
	public void OnSelectPhoto(View v) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.selectpic))
				.setNegativeButton(getString(R.string.local), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent("android.intent.action.PICK",
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(intent, 1);
							}
						})
				.setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// 调用照相机
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// 指定调用相机拍照后的照片存储的路径
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment
												.getExternalStorageDirectory(),
												"a.jpg")));
								startActivityForResult(intent, 2);
							}
						}).show();
	}

	/**
	 * 对从相册中、拍摄中获取的图片进行裁剪
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("1111111111111111111111111111111111111");
		// A gallery pick is cropped only when it returned data; a camera result is cropped from
		// the fixed a.jpg path.
		switch (requestCode) {
		case 1:
			if (data != null)
				startPhotoZoom(data.getData());
			break;
		case 2:
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/a.jpg");
			startPhotoZoom(Uri.fromFile(temp));
			break;
		case 3:
			// A cancelled crop keeps the picture there was.
			if (resultCode != RESULT_OK)
				break;
			// The crop is copied under a random name from 0 to 999999 so each scene keeps its own
			// picture after b.jpg is reused. copyFile gives true once the whole file is copied; a
			// failed copy keeps the picture there was too.
			String copy = String.format("%s/%d.jpg", getApplicationContext()
					.getFilesDir().getAbsolutePath(), (int) (Math.random() * 1000000));
			if (copyFile(pathofpic, copy)) {
				newPath = copy;
				zoomScene.setbkground(newPath);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void OnDiscBack(View v) {
		finish();
	}

	/**
	 * Changes the current config.lights entry, not a scene entry; mHandler ignores every message
	 * except 1001.
	 */
	public void OnWhite(View v) {
		config.lights.get(config.curBulb).Color = Color.rgb(255, 255, 255);
		config.SendMsg(mHandler, config.BLE_BTN_BR, null);
	}

	public void OnBtn(View v) {
		config.isModify = true;
		OnSaveScene();
	}

	private void OnSaveScene() {
		int i;
		String rule1 = "";
		String rule = "";
		final config.scenestruct newscene = new config.scenestruct();
		// Each entry is written with a leading comma, and the first comma is dropped when the
		// brackets are added, so two lights give ",{...},{...}" and then "[{...},{...}]". With no
		// lights the rule stays empty. Backslashes are escaped before quotes so the added escapes
		// are not doubled.
		for (i = 0; i < config.SceneArray.size(); i++) {
			rule1 += String
					.format(",{\"name\":\"%s\",\"addr\":\"%s\",\"color\":%d,\"br\":%d,\"x\":%d,\"y\":%d}",
							config.SceneArray.get(i).name.replace("\\", "\\\\").replace("\"", "\\\""),
							config.SceneArray.get(i).address,
							config.SceneArray.get(i).Color,
							config.SceneArray.get(i).br,
							config.SceneArray.get(i).x,
							config.SceneArray.get(i).y);
		}
		if (rule1.length() > 0) {
			rule = "[" + rule1.substring(1) + "]";
		}
		// A new scene with no chosen picture stores a null path.
		newscene.pic = newPath;
		newscene.rule = rule;
		// Editing keeps the old entry's name and id and replaces that entry in place, saving with
		// flag 1. A new scene is added only after a non-empty name is entered, and is saved at the
		// last index with flag 0.
		if (isedit) {
			newscene.name = config.SceneList.get(config.curScene).name;
			newscene.id = config.SceneList.get(config.curScene).id;
			config.SceneList.set(config.curScene, newscene);
			DBManager.SaveSceneToDB(config.curScene, 1);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.rulename))
					.setIcon(
							android.R.drawable.ic_dialog_info);
			final MyEditText ledit = new MyEditText(this);
			builder.setView(ledit)
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									newscene.name = ledit.getText().toString();
									// An empty name only shows a toast; the dialog has already
									// closed and the activity stays open, so nothing is saved
									// until OnBtn runs again.
									if (!newscene.name.equals("")) {
										config.SceneList.add(newscene);
										DBManager.SaveSceneToDB(config.SceneList.size()-1,0);
										finish();
									} else {
										Toast toast = Toast.makeText(
												getApplicationContext(),
                                                colorscene.this.getString(R.string.nameisempty),
												Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER, 0, 100);
										toast.setDuration(2000);
										toast.show();
									}
								}
							})
					.setNegativeButton(getString(R.string.cancel), null)
					.show();

		}

	}

	/**
	 * The address match ignores case; it is used to pre-tick lights already in the scene.
	 */
	private boolean isExist(String address) {
		boolean bExist = false;
		for (int i = 0; i < config.SceneArray.size(); i++) {
			if (address.equalsIgnoreCase(config.SceneArray.get(i).address)) {
				bExist = true;
				break;
			}
		}
		return bExist;
	}


	public void OnBulb(View v) {
		AlertDialog ad = null;
		int i;
		String[] lights = new String[config.lights.size()];
		final boolean[] isSel = new boolean[config.lights.size()];

		for (i=0;i<lights.length;i++) {
			lights[i] = config.lights.get(i).name;
			isSel[i] = isExist(config.lights.get(i).address);
		}

		// The dialog writes each tick back into isSel, which is why the item listener can stay
		// empty and the OK handler reads isSel.
		ad = new AlertDialog.Builder(this).setTitle(getString(R.string.bulb)).setMultiChoiceItems(lights, isSel,
		        new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton,
							boolean isChecked) {
					}
				}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				// OK rebuilds the set in config.lights order from the ticked rows, indexed 0..k-1.
				// Entries parsed from a stored rule give way to the config.lights objects, so the
				// stored colour, brightness and position are replaced by those objects' own
				// values.
				config.SceneArray.clear();
				config.curPointBulb.clear();
				int k=0;
				for (int i = 0; i < isSel.length; i++) {
					if (isSel[i] == true) {
						config.SceneArray.add(config.lights.get(i));
						config.curPointBulb.add(k++);
					}
				}

				dialog.dismiss();
				// ZoomScene is redrawn through message 1001 one second later.
				mHandler.sendEmptyMessageDelayed(1001, 1000);
			}}).setNegativeButton(getString(R.string.cancel), null).create();
		lv = ad.getListView();
		ad.show();
	}


}
