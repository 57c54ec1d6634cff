/*
 * Tests the scenes tab against rows written straight into the scene table of lightdata.db. Helpers
 * build rule JSON for one bulb at a fixed point, insert scenes with no picture, list rows as
 * id:name, switch to tab 2 and pick from a slot's long-press menu, while fling sends a swipe
 * through the window's decor view. The tests apply a scene, rename and delete one, turn pages and
 * use the all-off, all-on and quit controls.
 */
package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Bulb;
import standin.Phone;

/** Job 9: the scenes page. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

	static String rule(String addr, int color, int br) {
		// Every entry is named B and stands at (300, 300); color is the ARGB int, br the
		// brightness.
		return String.format("{\"name\":\"B\",\"addr\":\"%s\",\"color\":%d,\"br\":%d,\"x\":300,\"y\":300}", addr, color, br);
	}

	static SQLiteDatabase db() {
		// The same file the app opens through DBManager.DB_PATH, so the tests read and write the
		// app's own data.
		return SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/lightdata.db", null);
	}

	static void addScene(String name, String rule) {
		SQLiteDatabase db = db();
		db.execSQL("INSERT INTO scene(name, pic, rule) VALUES(?, NULL, ?)", new Object[] { name, rule });
		db.close();
	}

	static String rows() {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT id, name FROM scene ORDER BY id", null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getInt(0)).append(':').append(c.getString(1)).append(' ');
		db.close();
		// For example 1:Night 2:Morning, ids in ascending order, an empty string when there are no
		// rows.
		return s.toString().trim();
	}

	static Activity scenes() {
		// radio_button1 shows tab 2, the scenes page.
		App.frame.findViewById(R.id.radio_button1).performClick();
		Phone.settle();
		return App.tab("2");
	}

	static void menu(Activity scenes, int slot, int item) {
		// Relies on the slot ids being three apart in R. item is the menu position; the tests use
		// 0 to edit, 1 to delete and 2 to rename.
		scenes.findViewById(R.id.sceneimg1 + 3 * slot).performLongClick();
		org.robolectric.Shadows.shadowOf(App.dialog()).clickOnItem(item);
		Phone.settle();
	}

	@Test
	public void aTappedSceneGivesEachBulbItsColour() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25), hall = App.bulb("C4:BE:84:00:00:02", "Hall", 25);
		App.startWith(desk, hall);
		// the first and last bulbs it names are no longer listed; the listed ones get their own colours
		addScene("Evening", "[" + rule("C4:BE:84:00:00:09", 0xff00ff00, 30) + "," + rule(desk.address, 0xffff0000, 150)
				+ "," + rule(hall.address, 0xff0000ff, 80) + "," + rule("C4:BE:84:00:00:0A", 0xff00ff00, 30) + "]");
		Activity scenes = scenes();
		assertEquals("Evening", ((TextView) scenes.findViewById(R.id.scenename1)).getText().toString());
		assertEquals(View.VISIBLE, scenes.findViewById(R.id.spscenebtn1).getVisibility());

		scenes.findViewById(R.id.sceneimg1).performClick();
		Phone.settle();
		// 0xffff0000 gives red 255 and blue 0, and br is taken from the entry as it is.
		assertEquals(255, desk.red);
		assertEquals(0, desk.blue);
		assertEquals(150, desk.br);
		assertEquals(255, hall.blue);
		assertEquals(80, hall.br);
	}

	@Test
	public void aSceneIsRenamedAndDeletedFromTheLongPressMenu() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		addScene("Evening", "[" + rule(desk.address, 0xffff0000, 150) + "]");
		addScene("Morning", "[" + rule(desk.address, 0xffffff00, 200) + "]");
		Activity scenes = scenes();

		menu(scenes, 0, 2);
		AlertDialog name = App.dialog();
		((EditText) org.robolectric.Shadows.shadowOf(name).getView()).setText("Night");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		// Renaming changes the row in place, so it keeps id 1.
		assertEquals("1:Night 2:Morning", rows());
		assertEquals("Night", ((TextView) scenes.findViewById(R.id.scenename1)).getText().toString());

		menu(scenes, 0, 1);
		// Deleting moves the slots up: Morning goes to slot 1, and slot 2's button hides.
		assertEquals("2:Morning", rows());
		assertEquals("Morning", ((TextView) scenes.findViewById(R.id.scenename1)).getText().toString());
		assertEquals(View.INVISIBLE, scenes.findViewById(R.id.spscenebtn2).getVisibility());
	}

	/** A horizontal fling on the screen, from the middle of the view. */
	static void fling(View from, int dx) {
		int[] at = new int[2];
		// Window coordinates of the view's middle, because the events go to the decor view and
		// pass through the whole window's touch handling.
		from.getLocationInWindow(at);
		float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f;
		View screen = App.frame.getWindow().getDecorView();
		long t = android.os.SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The events are 20 ms apart over 40 ms, with x moving by dx; a negative dx swipes left.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Lets the page change finish before the caller checks it.
		Phone.run(500);
	}

	@Test
	public void aFlingTurnsToTheSecondPageWhoseScenesApply() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		for (int i = 1; i <= 10; i++)
			addScene("S" + i, "[" + rule(desk.address, 0xff000000 | i, 10 * i) + "]");
		Activity scenes = scenes();
		ViewFlipper pages = (ViewFlipper) scenes.findViewById(R.id.ViewFlipper01);
		// Ten scenes need two pages.
		assertEquals(2, pages.getChildCount());

		// from a label and from an empty slot, as well as from a picture
		fling(pages.getChildAt(0).findViewById(R.id.scenename3), -600);
		assertEquals(1, pages.getDisplayedChild());

		// The first slot of page two applies blue 10 and br 100, which is S10, so a page holds
		// nine scenes.
		pages.getChildAt(1).findViewById(R.id.sceneimg1).performClick();
		Phone.settle();
		assertEquals(10, desk.blue);
		assertEquals(100, desk.br);

		fling(pages.getChildAt(1).findViewById(R.id.scenename3), 600);
		assertEquals(0, pages.getDisplayedChild());
	}

	@Test
	public void allOffAllOnAndQuit() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25), hall = App.bulb("C4:BE:84:00:00:02", "Hall", 25);
		App.startWith(desk, hall);
		Activity scenes = scenes();
		View bar = (View) scenes.findViewById(R.id.addbtn).getParent();

		((android.view.ViewGroup) bar).getChildAt(2).performClick();
		Phone.settle();
		assertFalse(desk.on || hall.on);
		((android.view.ViewGroup) bar).getChildAt(1).performClick();
		Phone.settle();
		assertTrue(desk.on && hall.on);

		// Back asks for confirmation; confirming leaves the service and every bulb's GATT link
		// null.
		scenes.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals(null, config.mBluetoothLeService);
		assertEquals(null, config.lights.get(0).mBluetoothGatt);
	}
}
