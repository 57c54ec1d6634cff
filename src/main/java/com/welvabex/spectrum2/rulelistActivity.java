/*
 * Lists up to five lighting rules held in the shared config.rulelist and lets the user add, edit
 * or delete them. onResume waits one second, empties the list and sends a rule request through
 * config.SendMsg. The reply arrives on mHandler as BLE_GETRULE, AnalyRule parses it into
 * config.rulestruct entries, and the adapter is refreshed. mHandler is also published as
 * config.ruleHandler, so CONFIG_EDITRULE and CONFIG_RULE messages open the edit/delete menu or the
 * editor for the rule at config.curRule. The editor activity is always started right after
 * config.newrule has been set.
 */
package com.welvabex.spectrum2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class rulelistActivity extends Activity {
	private ListView myList;
	private BaseAdapter adapter = null;

	ArrayList<HashMap<String, Object>> listItem;

	/**
	 * Runs on the main thread. The menu and editor cases act on the index in config.curRule, not
	 * on anything carried in the message.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] dat;
			switch (msg.what) {
			case config.CONFIG_EDITRULE:
				AnalyMenu();
				break;
			case config.CONFIG_RULE:
				AnalyConfigRule();
				break;
			case config.BLE_GETRULE:
				dat = msg.getData().getByteArray("DATA");
				AnalyRule(dat);
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉题头
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rulelist);

		// Published before the adapter is built, so messages sent through config.ruleHandler reach
		// this instance; a later instance overwrites it.
		config.ruleHandler = mHandler;

		myList = (ListView) findViewById(R.id.listrule);
		listItem = new ArrayList<HashMap<String, Object>>();
		// Emptied at once so rules from an earlier visit are not shown before the device answers.
		config.rulelist.clear();

		adapter = new MyRuleItem(this, mHandler);
		myList.setAdapter(adapter);
	}

	protected void onResume() {
		// Posted on every resume, including a return from the editor, so the list is always
		// reloaded from the device after one second.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				config.rulelist.clear();
				adapter.notifyDataSetChanged();
				GetRule();
			}
		}, 1000);
		super.onResume();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Builds a 9-byte request with bytes 3 to 5 left at zero; the reply comes back to mHandler
	 * under the same BLE_GETRULE code.
	 */
	private void GetRule() {
		System.out.println("Get RULE");
		byte[] value = new byte[9];
		value[0] = 0xf;
		value[1] = 0x5;
		value[2] = 0x8;
		value[6] = 9;
		value[7] = (byte) 0xff;
		value[8] = (byte) 0xff;
		config.SendMsg(mHandler, config.BLE_GETRULE, value);
	}

	/**
	 * Reads up to five 30-byte records, with record i's flag at 4 + 30*i. Parsing stops at the
	 * first flag that isn't 1, so a reply with two valid records yields a list of two.
	 */
	private void AnalyRule(byte[] dat) {
		int i, j;
		short tmp;
		config.rulestruct rul;

		config.rulelist.clear();
		for (i = 0; i < 5; i++) {
			if(dat[4 + i*30] != 1)
			{
				break;
			}
			rul = new config.rulestruct();
			// Masked to 0..255. Bit 7 is the enable flag and bits 0 to 6 are one per day: 0x85
			// gives isEnable 1 with isday[0] and isday[2] set.
			tmp = (short) (dat[21 + i * 30] & 0xff);
			rul.isEnable = (tmp & 0x80) > 0 ? 1 : 0;
			for (j = 0; j < 7; j++) {
				rul.isday[j] = ((1 << j) & tmp) > 0 ? 1 : 0;
			}
			// Start and end are two unsigned bytes each.
			rul.start[0] = dat[22 + i * 30] & 0xff;
			rul.start[1] = dat[23 + i * 30] & 0xff;
			rul.end[0] = dat[24 + i * 30] & 0xff;
			rul.end[1] = dat[25 + i * 30] & 0xff;
			rul.Color = Color.rgb(dat[26 + i * 30] & 0xff,
					dat[27 + i * 30] & 0xff, dat[28 + i * 30] & 0xff);
			rul.br = dat[29 + i * 30] & 0xff;
			// Read as a signed byte, unlike the masked fields above.
			rul.fadetime = dat[31 + i * 30];
			config.rulelist.add(rul);
		}
		// The adapter is refreshed once, after the whole list is rebuilt.
		adapter.notifyDataSetChanged();
	}

	private void AnalyConfigRule() {
		Intent it = new Intent();
		it.setClass(this, ruleeditActivity.class);
		it.putExtra("ISEDIT", true);
		// This is the same object as the list entry, so any change made through config.newrule
		// also changes the list. get throws if curRule is out of range.
		config.newrule = config.rulelist.get(config.curRule);
		startActivity(it);
	}

	/**
	 * Item 0 opens the editor. Item 1 removes the entry at config.curRule from the shared list,
	 * then sends BLE_CMD_SETRULE with no payload of its own.
	 */
	private void AnalyMenu() {
		String[] menuItem = { getString(R.string.edit),
				getString(R.string.delete) };

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.edit))
				.setItems(menuItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							AnalyConfigRule();
						} else {
							config.rulelist.remove(config.curRule);
							config.SendMsg(mHandler, config.BLE_CMD_SETRULE, null);
							adapter.notifyDataSetChanged();
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * The limit of five matches the five records AnalyRule reads; at five the button does nothing.
	 * A fresh rule is given through config.newrule, with no ISEDIT extra.
	 */
	public void OnRuleAdd(View v) {
		if (config.rulelist.size() < 5) {
			config.newrule = new config.rulestruct();
			Intent it = new Intent();
			it.setClass(this, ruleeditActivity.class);
			startActivity(it);
		}
	}

	public void OnBack(View v) {
		finish();
	}
}
