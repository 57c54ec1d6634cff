package com.welvabex.spectrum2;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.Bulb;
import standin.Phone;

/** Test steps taken as a user takes them: from the start's main page. */
class App {
	static Activity frame;

	/** The phone with these bulbs, the app started and one sync done. */
	static Activity startWith(Bulb... bulbs) {
		Phone.setUp(true, bulbs);
		frame = Phone.start();
		Phone.run(4000);
		return frame;
	}

	static Bulb bulb(String address, String name, int minor) {
		return new Bulb("DELIGHT", address, name, 3, minor);
	}

	static Activity tab(String tag) {
		return ((ActivityGroup) frame).getLocalActivityManager().getActivity(tag);
	}

	static View row(int i) {
		// getChildAt counts only laid-out rows, so row i must be on screen.
		return ((ListView) tab("1").findViewById(R.id.lightlist)).getChildAt(i);
	}

	/** Clicks the view and opens the activity the click starts. */
	static Activity press(View v) {
		v.performClick();
		return Phone.open();
	}

	static ShadowBluetoothGatt link(BluetoothGatt gatt) {
		return (ShadowBluetoothGatt) Shadow.extract(gatt);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state; the phone settles afterwards
		// so callers can assert at once.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		Phone.settle();
	}
}
