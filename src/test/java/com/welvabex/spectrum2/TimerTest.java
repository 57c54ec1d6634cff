/*
 * Checks the timer screen reached from a row's timebtn: starting a countdown writes an end time to
 * the bulb, stopping clears it, and a timer already on the bulb is read back and counts down. The
 * timer record is eight bytes: a flag (2 while running, 0 when stopped), then second, minute,
 * hour, day, month and a two-byte year.
 */
package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Bulb;
import standin.Phone;

/** Job 6: the timer. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	/**
	 * Reads bytes 1 to 7 as second, minute, hour, day, 1-based month and a big-endian year, then
	 * returns the minutes from now to that moment, rounded to the nearest minute by the added 30
	 * s. An end 89 min 50 s away gives (5,390,000 + 30,000) / 60000 = 90.
	 */
	static long minutesUntil(byte[] t) {
		Calendar end = Calendar.getInstance();
		end.set((t[6] & 0xFF) * 256 + (t[7] & 0xFF), t[5] - 1, t[4], t[3], t[2], t[1]);
		return (end.getTimeInMillis() - System.currentTimeMillis() + 30000) / 60000;
	}

	@Test
	public void aCountdownIsStartedOnTheBulbAndStopped() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		Activity timer = App.press(App.row(0).findViewById(R.id.timebtn));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timelayout).getVisibility());

		((NumberPicker) timer.findViewById(R.id.number1)).setValue(1);
		((NumberPicker) timer.findViewById(R.id.number2)).setValue(30);
		// Pickers at 1 and 30 mean 1 h 30 min, so the bulb's flag must become 2 and its end must
		// lie 90 minutes ahead.
		timer.findViewById(R.id.starttimerbtn).performClick();
		Phone.settle();
		assertEquals(2, desk.timer[0]);
		assertEquals(90, minutesUntil(desk.timer));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timerlayout).getVisibility());

		// Stopping must clear the bulb's flag to 0 and bring back the time-setting layout.
		timer.findViewById(R.id.stoptimerbtn).performClick();
		Phone.settle();
		assertEquals(0, desk.timer[0]);
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timelayout).getVisibility());
	}

	@Test
	public void aTimerReadFromTheBulbCountsDown() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MINUTE, 120);
		// Builds the layout minutesUntil reads: flag 2, then second, minute, hour, date, month+1,
		// year/256 and year%256, for an end two hours ahead.
		desk.timer = new byte[] { 2, (byte) end.get(Calendar.SECOND), (byte) end.get(Calendar.MINUTE),
				(byte) end.get(Calendar.HOUR_OF_DAY), (byte) end.get(Calendar.DATE),
				(byte) (end.get(Calendar.MONTH) + 1), (byte) (end.get(Calendar.YEAR) / 256),
				(byte) (end.get(Calendar.YEAR) % 256) };
		App.startWith(desk);
		Activity timer = App.press(App.row(0).findViewById(R.id.timebtn));
		Phone.run(2000);

		assertEquals(View.VISIBLE, timer.findViewById(R.id.timerlayout).getVisibility());
		// Two seconds after opening, the progress view's private str field must show a remaining
		// time of 01:59:xx.
		String left = ReflectionHelpers.getField(timer.findViewById(R.id.roundProgressBar1), "str");
		assertTrue(left, left.startsWith("01:59:"));
	}
}
