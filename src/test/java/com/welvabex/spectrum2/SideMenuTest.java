/*
 * Drives the main page's side menu through Robolectric: opening it, finding a bulb that came into
 * range after startup, opening a row's settings, deleting a bulb from the long-press menu and
 * toggling the microphone dance switch. Each test starts the app with known bulbs through
 * App.startWith and opens the menu with menuList. It then clicks views and lets the main looper
 * and the app's worker threads run with Phone.settle or Phone.run. Only after that does it read
 * the shared config state, the menu adapter or the saved preferences.
 */
package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import standin.Bulb;
import standin.Phone;

/** Job 8: the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	/**
	 * Clicks setbtn on tab "1" and settles so the click's handlers have run before the lightview
	 * list is returned; later clicks and counts go through this same list.
	 */
	static ListView menuList() {
		App.tab("1").findViewById(R.id.setbtn).performClick();
		Phone.settle();
		return (ListView) App.tab("1").findViewById(R.id.lightview);
	}

	@Test
	public void findAddsABulbNewlyInRangeAndARowOpensItsSettings() {
		App.startWith(App.bulb("C4:BE:84:00:00:01", "Desk", 25));
		ListView list = menuList();
		assertEquals(View.VISIBLE, App.tab("1").findViewById(R.id.menu_frame).getVisibility());
		// Porch joins Bulb.inRange only after startup, so the first scan saw just Desk and only
		// the find button can add Porch.
		Bulb.inRange.add(App.bulb("C4:BE:84:00:00:02", "Porch", 25));

		App.tab("1").findViewById(R.id.findbtn).performClick();
		Phone.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Six seconds of phone clock let the search finish, after which the find dialog must have
		// closed.
		Phone.run(6000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Desk from the start plus Porch from the find make two lights, and the menu adapter must
		// show the same count.
		assertEquals(2, config.lights.size());
		assertEquals(2, list.getAdapter().getCount());

		// Position 1 is Porch, the second row; the click opens an activity, Phone.open pushes it,
		// and config.curBulb must hold 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity edit = Phone.open();
		assertTrue(edit instanceof editActivity);
		assertEquals(1, config.curBulb);
	}

	@Test
	public void deleteFromTheLongPressMenuDropsTheBulbFromTheSavedList() {
		App.startWith(App.bulb("C4:BE:84:00:00:01", "Desk", 25), App.bulb("C4:BE:84:00:00:02", "Porch", 25));
		ListView list = menuList();

		// Long-pressing row 0 (Desk) opens the context menu, and item id 1 chosen through
		// onMenuItemSelected is the delete entry.
		list.getChildAt(0).performLongClick();
		App.tab("1").onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(1));
		Phone.settle();
		assertEquals(1, config.lights.size());
		assertEquals(1, list.getAdapter().getCount());
		// The "list" string in the "LightList" preferences is the saved bulb list; after the
		// delete it holds Porch's address but no longer Desk's.
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("LightList", 0).getString("list", "");
		assertFalse(saved.contains("C4:BE:84:00:00:01"));
		assertTrue(saved.contains("C4:BE:84:00:00:02"));
	}

	@Test
	public void theDanceSwitchColoursTheBulbsFromTheMicrophone() throws Exception {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		// Every audio read fills the buffer with the byte 50, so the microphone level stays
		// constant and the colour it yields, 120/210/120, is predictable.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				java.util.Arrays.fill(data, offset, offset + size, (byte) 50);
				return size;
			}
		});
		menuList();

		App.tab("1").findViewById(R.id.switchbtn0).performClick();
		// Phone.settle never idles config.danceThread, so the dance work gets half a second of
		// wall clock before the main looper is settled.
		Thread.sleep(500);
		Phone.settle();
		assertEquals(120, desk.red);
		assertEquals(210, desk.green);
		assertEquals(120, desk.blue);

		// A second click on the same switch must turn dancing off again.
		App.tab("1").findViewById(R.id.switchbtn0).performClick();
		assertFalse(config.isdance);
	}
}
