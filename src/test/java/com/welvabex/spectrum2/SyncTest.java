package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Bulb;
import standin.Phone;

/** Jobs 2 and 3: the sync with the bulbs and the bulb list. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	static ListView bulbList(Activity frame) {
		return (ListView) ((ActivityGroup) frame).getLocalActivityManager().getActivity("1")
				.findViewById(R.id.lightlist);
	}

	@Test
	public void syncConnectsTheBulbsAndReadsNameVersionAndStatus() {
		Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", "Desk", 3, 25);
		desk.red = 255;
		desk.green = desk.blue = 0;
		desk.br = 120;
		Phone.setUp(true, desk, new Bulb("LEDBELF", "C4:BE:84:00:00:02", "Hall", 3, 17));
		Activity frame = Phone.start();
		Phone.run(4000);

		View row = bulbList(frame).getChildAt(0);
		assertEquals("Desk", ((TextView) row.findViewById(R.id.lightname)).getText().toString());
		assertEquals(120, ((SeekBar) row.findViewById(R.id.seekbr)).getProgress());
		assertEquals(Color.RED, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(true, row.findViewById(R.id.colorbtn).isEnabled());
		assertEquals(2, config.lights.get(1).mConnectionState);
		assertEquals("Hall", config.lights.get(1).name);
		assertEquals("3.17", config.lights.get(1).ver);
	}

	@Test
	public void aBulbOutOfRangeStaysNotConnected() {
		Phone.setUp(true, new Bulb("DELIGHT", "C4:BE:84:00:00:01", "Desk", 3, 25));
		RuntimeEnvironment.getApplication().getSharedPreferences("LightList", 0).edit().putString("list", "[{\"addr\":\"C4:BE:84:00:00:09\",\"name\":\"Gone\",\"cmg\":0,\"style\":0},"
				+ "{\"addr\":\"C4:BE:84:00:00:01\",\"name\":\"Desk\",\"cmg\":0,\"style\":0}]").commit();
		Activity frame = Phone.start();
		Phone.run(4000);

		assertEquals(false, bulbList(frame).getChildAt(0).findViewById(R.id.colorbtn).isEnabled());
		assertEquals(true, bulbList(frame).getChildAt(1).findViewById(R.id.colorbtn).isEnabled());
	}

	@Test
	public void movingARowSliderReachesTheBulb() {
		Bulb desk = new Bulb("DELIGHT", "C4:BE:84:00:00:01", "Desk", 3, 25);
		Phone.setUp(true, desk);
		Activity frame = Phone.start();
		Phone.run(4000);

		SeekBar slider = (SeekBar) bulbList(frame).getChildAt(0).findViewById(R.id.seekbr);
		float y = slider.getHeight() / 2f, right = slider.getWidth() - slider.getPaddingRight();
		float middle = slider.getPaddingLeft() + (right - slider.getPaddingLeft()) / 2;
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, middle, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, middle, y, 0));
		Phone.run(4000);

		assertEquals(100, desk.br, 2);
		slider = (SeekBar) bulbList(frame).getChildAt(0).findViewById(R.id.seekbr);
		assertEquals(desk.br, slider.getProgress());
	}

	@Test
	public void theSavedListSurvivesARestartWithQuotesAndBackslashes() {
		String name = "Tom's \"big\" \\lamp\\";
		Phone.setUp(true, new Bulb("DELIGHT", "C4:BE:84:00:00:01", name, 3, 25));
		Phone.start();
		Phone.run(4000);

		config.lights.clear();
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(1, config.lights.size());
		assertEquals(name, config.lights.get(0).name);
		assertEquals("C4:BE:84:00:00:01", config.lights.get(0).address);
	}
}
