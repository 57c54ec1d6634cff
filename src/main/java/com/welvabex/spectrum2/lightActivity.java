/*
 * Shows the bulbs in config.lights as a list and turns messages from its rows into screens: each
 * button code opens its activity, and a state update redraws the list. onCreate publishes the
 * handler in config.lightHandler so code elsewhere can post to it. Between onResume and onPause a
 * self-reposting task asks for a sync every 3 seconds; onPause removes it.
 */
package com.welvabex.spectrum2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Tab "1": the bulb list. Its rows send 1100..1103, BleThread sends 1010 after each sync round,
 * and the side menu (FindActivity) lies in menu_frame, shown and hidden by setbtn.
 */
public class lightActivity extends FragmentActivity {
	private ListView lightlist;
	private MyListView adapter;
	private FrameLayout menuFrame;

	// asks BleThread for a sync round every 3 seconds while the list is shown
	Runnable SynRound = new Runnable() {
		// Each run posts the next one, so a single post keeps one chain going until
		// removeCallbacks stops it.
		public void run() {
			config.SendMsg(mHandler, config.BLE_SYNC, (byte) 0);
			mHandler.postDelayed(this, 3000);
		}
	};

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// STATE_UPDATE only redraws from config.lights; each other code opens one screen, and
			// codes not listed are ignored.
			switch (msg.what) {
			case config.STATE_UPDATE:
				adapter.notifyDataSetChanged();
				break;
			case config.BTN_COLOR:
				Open(colordisc.class);
				break;
			case config.BTN_RULE:
				Open(rulelistActivity.class);
				break;
			case config.BTN_TIMER:
				Open(timerActivity.class);
				break;
			case config.BTN_EDIT:
				Open(editActivity.class);
				break;
			}
		}
	};

	/**
	 * Starts the given activity with an explicit intent that carries no extras.
	 */
	private void Open(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lights);
		config.lightHandler = mHandler;

		lightlist = (ListView) findViewById(R.id.lightlist);
		// The adapter gets config.lights itself and this handler, so a redraw shows whatever that
		// list holds at the time and row buttons post here.
		adapter = new MyListView(this, config.lights, mHandler);
		lightlist.setAdapter(adapter);

		menuFrame = (FrameLayout) findViewById(R.id.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new FindActivity()).commit();
		((Button) findViewById(R.id.setbtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// GONE rather than INVISIBLE, so the hidden menu takes no room in the layout.
				menuFrame.setVisibility(menuFrame.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
		// Posted at once, so a sync is asked for as soon as the list shows, then every 3 seconds.
		mHandler.post(SynRound);
	}

	@Override
	protected void onPause() {
		// Removed before the parent's onPause, so no further sync round is queued while the list
		// is hidden.
		mHandler.removeCallbacks(SynRound);
		super.onPause();
	}
}
