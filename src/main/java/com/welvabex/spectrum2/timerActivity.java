/*
 * Runs a countdown timer for the bulb at config.curBulb. On resume it queries the device's timer;
 * the BLE_GETTIMER reply reaches AnalyTimer, which shows the hour and minute pickers if no timer
 * is set, or otherwise computes the seconds left until the stored end time and starts GetSec.
 * GetSec ticks once a second on mHandler, counting delay down and updating the RoundProgressBar,
 * and swaps back to the pickers once delay drops below zero. OnStart and OnStop send 19-byte
 * BLE_SETTIMER frames carrying a checksum, and onPause removes any pending tick.
 */
package com.welvabex.spectrum2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

public class timerActivity extends Activity {
	private RoundProgressBar mRoundProgressBar;
	private RelativeLayout timerlayout;
	private RelativeLayout datalayout;
	private Button starttimerbtn;
	private Button stoptimerbtn;
	private TextView portname;
	/**
	 * Seconds remaining, shared by GetSec, AnalyTimer and OnStart.
	 */
	private long delay = 0;

	NumberPicker hourPicker;
	NumberPicker minutePicker;

	/**
	 * Example: delay 3725 becomes 3724 and shows "01:02:04" (3724/3600 = 1, 124/60 = 2, 124%60 =
	 * 4). A tick that reaches -1 hides the countdown instead.
	 */
	Runnable GetSec = new Runnable() {
		@Override
		public void run() {
			delay--;
			if (delay >= 0) {
				mHandler.postDelayed(this, 1000);
				String tt = String.format("%02d:%02d:%02d", delay / 3600,
						delay % 3600 / 60, delay % 60);
				mRoundProgressBar.setStr(tt);
				mRoundProgressBar.setProgress((int) delay);
			} else if (delay < 0) {
				stoptimerbtn.setVisibility(View.GONE);
				timerlayout.setVisibility(View.GONE);
				starttimerbtn.setVisibility(View.VISIBLE);
				datalayout.setVisibility(View.VISIBLE);
			}

		}
	};

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] dat;
			switch (msg.what) {
			case config.BLE_GETTIMER:
				dat = msg.getData().getByteArray("DATA");
				AnalyTimer(dat);
				break;
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉题头
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timer);
		config.timerHandler = mHandler;

		timerlayout = (RelativeLayout) findViewById(R.id.timerlayout);
		stoptimerbtn = (Button) findViewById(R.id.stoptimerbtn);
		starttimerbtn = (Button) findViewById(R.id.starttimerbtn);
		portname = (TextView) findViewById(R.id.portname);
		mRoundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar1);
		datalayout = (RelativeLayout) findViewById(R.id.timelayout);
		hourPicker = (NumberPicker) this.findViewById(R.id.number1);
		minutePicker = (NumberPicker) this.findViewById(R.id.number2);

		portname.setText(config.lights.get(config.curBulb).name);

		int i;
		String[] hourValues = new String[24];
		for (i = 0; i < 24; i++) {
			hourValues[i] = String.format("%02d", i);
		}
		hourPicker.setDisplayedValues(hourValues);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(hourValues.length - 1);
		hourPicker.setValue(0);

		String[] minuteValues = new String[60];
		for (i = 0; i < 60; i++) {
			minuteValues[i] = String.format("%02d", i);
		}
		minutePicker.setDisplayedValues(minuteValues);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(minuteValues.length - 1);
		// The minute picker starts at 1, so pressing start without changing anything gives a
		// 60-second timer.
		minutePicker.setValue(1);
	}

	protected void onPause() {
		mHandler.removeCallbacks(GetSec);
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		GetTimer();
	}

	/**
	 * Builds a 9-byte request with bytes 3 to 5 left at zero; the reply comes back under
	 * BLE_GETTIMER.
	 */
	private void GetTimer() {
		byte[] value = new byte[9];
		value[0] = 0xf;
		value[1] = 0x5;
		value[2] = 0xa;
		value[6] = 11;
		value[7] = (byte) 0xff;
		value[8] = (byte) 0xff;
		config.SendMsg(mHandler, config.BLE_GETTIMER, value);
	}

	private void AnalyTimer(byte[] dat) {
		int data[];
		int i;
		Calendar cur, pro;
		// A zero at offset 4 means no timer, so the pickers are shown.
		if (dat[4] == 0) {
			datalayout.setVisibility(View.VISIBLE);
			starttimerbtn.setVisibility(View.VISIBLE);

			timerlayout.setVisibility(View.GONE);
			stoptimerbtn.setVisibility(View.GONE);
		} else {
			// Copied as unsigned values so bytes above 127 don't turn negative in the arithmetic
			// below.
			data = new int[dat.length];
			for (i = 0; i < dat.length; i++) {
				data[i] = dat[i] & 0xff;
			}
			cur = Calendar.getInstance();

			// the bulb counts months from 1
			pro = Calendar.getInstance();
			// Offsets 5 to 11 hold second, minute, hour, day, month, and the year's high and low
			// bytes, in the same layout OnStart sends.
			pro.set(data[10] * 256 + data[11], data[9] - 1, data[8], data[7],
					data[6], data[5]);

			// Whole seconds, truncated. If the end time has passed, delay is negative and the
			// first tick switches back to the pickers.
			delay = (pro.getTimeInMillis() - cur.getTimeInMillis()) / 1000;
			mRoundProgressBar.setMax((int) delay);
			// The first tick runs at once and decrements delay, so the display starts one second
			// below the computed value.
			mHandler.post(GetSec);
			datalayout.setVisibility(View.GONE);
			starttimerbtn.setVisibility(View.GONE);
			timerlayout.setVisibility(View.VISIBLE);
			stoptimerbtn.setVisibility(View.VISIBLE);
		}
	}

	public void OnStart(View v) {
		// Example: 1 hour and 30 minutes gives 5400 seconds.
		delay = hourPicker.getValue() * 3600 + minutePicker.getValue() * 60;
		Calendar cur = Calendar.getInstance();
		// The end time is now plus delay. It is sent with a 1-based month and the year split into
		// high and low bytes, which AnalyTimer reverses.
		cur.add(Calendar.SECOND, (int) delay);

		short[] cmd = new short[19];
		cmd[0] = 0xf;
		cmd[1] = 0xf;
		cmd[2] = 0x9;
		cmd[4] = 2;
		cmd[5] = (short) cur.get(Calendar.SECOND);
		cmd[6] = (short) cur.get(Calendar.MINUTE);
		cmd[7] = (short) cur.get(Calendar.HOUR_OF_DAY);
		cmd[8] = (short) cur.get(Calendar.DATE);
		cmd[9] = (short) (cur.get(Calendar.MONTH) + 1);
		cmd[10] = (short) (cur.get(Calendar.YEAR) / 256);
		cmd[11] = (short) (cur.get(Calendar.YEAR) % 256);
		cmd[17] = 0xff;
		cmd[18] = 0xff;

		int ii;
		// The checksum starts at 1, adds bytes 2 through 15 and keeps the low 8 bits.
		int checksum = 1;
		for (ii = 2; ii < 16; ii++) {
			checksum += cmd[ii];
		}
		cmd[16] = (short) (checksum & 0xff);

		// Each short is narrowed to its low byte for sending.
		byte[] value = new byte[cmd.length];
		for (ii = 0; ii < cmd.length; ii++) {
			value[ii] = (byte) (cmd[ii] & 0xff);
		}
		config.SendMsg(mHandler, config.BLE_SETTIMER, value);

		mRoundProgressBar.setMax((int) delay);
		// Same immediate first tick as in AnalyTimer.
		mHandler.post(GetSec);

		datalayout.setVisibility(View.GONE);
		starttimerbtn.setVisibility(View.GONE);
		timerlayout.setVisibility(View.VISIBLE);
		stoptimerbtn.setVisibility(View.VISIBLE);
	}

	public void OnStop(View v) {
		// Same frame as OnStart with byte 4 and all time fields left at zero.
		short[] cmd = new short[19];
		cmd[0] = 0xf;
		cmd[1] = 0xf;
		cmd[2] = 0x9;
		cmd[17] = 0xff;
		cmd[18] = 0xff;

		int ii;
		// Only byte 2 is set in the summed range, so the checksum is 1 + 9 = 10, giving 0x0a in
		// byte 16.
		int checksum = 1;
		for (ii = 2; ii < 16; ii++) {
			checksum += cmd[ii];
		}
		cmd[16] = (short) (checksum & 0xff);

		byte[] value = new byte[cmd.length];
		for (ii = 0; ii < cmd.length; ii++) {
			value[ii] = (byte) (cmd[ii] & 0xff);
		}
		config.SendMsg(mHandler, config.BLE_SETTIMER, value);
		// Cancels the pending tick so the countdown stops at once.
		mHandler.removeCallbacks(GetSec);
		datalayout.setVisibility(View.VISIBLE);
		starttimerbtn.setVisibility(View.VISIBLE);
		timerlayout.setVisibility(View.GONE);
		stoptimerbtn.setVisibility(View.GONE);
	}

	public void OnTimerBack(View v) {
		finish();
	}
}
