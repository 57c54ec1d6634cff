/*
 * Tests the scene editor reached from the scenes tab. A test picks bulbs, supplies a photo and a
 * crop through Phone.answer, and drags bulb flags over the picture so each bulb takes the colour
 * under its flag. It then saves through the name dialog and reads the scene table of lightdata.db
 * directly with SQL. Editing an existing scene, a cancelled crop, an empty name and a picture file
 * that does not decode are covered as well.
 */
package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Bulb;
import standin.Phone;

/** Job 10: the scene editor. */
@RunWith(RobolectricTestRunner.class)
public class SceneEditorTest {

	/**
	 * Fills the latest dialog's EditText and confirms, for the name the editor asks for when a new
	 * scene is saved.
	 */
	static void name(String name) {
		AlertDialog dialog = App.dialog();
		((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	static String[] row(int id) {
		SQLiteDatabase db = ScenesTest.db();
		Cursor c = db.rawQuery("SELECT name, pic, rule FROM scene WHERE id = ?", new String[] { "" + id });
		// Null when no row has that id, which the empty-name check relies on.
		String[] r = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		db.close();
		return r;
	}

	/** The bundled disc's colour. */
	static int bundledDisc() {
		// The pixel at (80, 80) of the bundled colordisc drawable, expected wherever the editor
		// should show that disc rather than a photo.
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.colordisc)
				.getPixel(80, 80);
	}

	@Test
	public void aSceneOfTwoBulbsOverAPhotoIsSavedAndApplied() throws Exception {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25), hall = App.bulb("C4:BE:84:00:00:02", "Hall", 25);
		App.startWith(desk, hall);
		Activity scenes = ScenesTest.scenes();
		Activity editor = App.press(scenes.findViewById(R.id.addbtn));

		editor.findViewById(R.id.bulbbtn).performClick();
		AlertDialog bulbs = App.dialog();
		// Item 1 adds the second bulb to the one already selected, giving the two entries saved
		// below.
		org.robolectric.Shadows.shadowOf(bulbs).clickOnItem(1);
		bulbs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.run(1500);

		// a photo red on the left and blue on the right, from the gallery, then the crop
		Bitmap photo = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
		// Red on x 0 to 499 and blue on 500 to 999, so a flag's colour shows which half it stands
		// on.
		photo.eraseColor(Color.RED);
		android.graphics.Paint blue = new android.graphics.Paint();
		blue.setColor(Color.BLUE);
		new Canvas(photo).drawRect(500, 0, 1000, 800, blue);
		editor.findViewById(R.id.photobtn).performClick();
		// The negative button takes the gallery; the first answer returns the photo, the second
		// the crop's result.
		App.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.answer(editor, photo);
		View disc = editor.findViewById(R.id.imgscene);
		// Cleared first, so the assertion shows that the crop's result itself redrew the picture.
		org.robolectric.Shadows.shadowOf(disc).clearWasInvalidated();
		Phone.answer(editor, null);
		assertTrue(org.robolectric.Shadows.shadowOf(disc).wasInvalidated());

		// both flags stand at (200, 200) on the red half; dragged together to the blue half
		assertEquals(Color.RED, config.SceneArray.get(1).Color);
		App.touch(disc, MotionEvent.ACTION_DOWN, 200, 200);
		// Four moves to one point before the release; the fresh-scene check below shows that a
		// shorter drag takes effect only at release.
		for (int i = 0; i < 4; i++)
			App.touch(disc, MotionEvent.ACTION_MOVE, 700, 475);
		App.touch(disc, MotionEvent.ACTION_UP, 700, 475);
		assertEquals(255, desk.blue);
		assertEquals(255, hall.blue);

		editor.findViewById(R.id.nextbtn).performClick();
		name("Evening");
		String[] saved = row(1);
		assertEquals("Evening", saved[0]);
		JSONArray rule = new JSONArray(saved[2]);
		assertEquals(2, rule.length());
		assertEquals(Color.BLUE, rule.getJSONObject(1).getInt("color"));
		// The scene's slot shows the saved picture as a bitmap background.
		assertTrue(scenes.findViewById(R.id.spscenebtn1).getBackground() instanceof BitmapDrawable);

		// Cleared so that only the tap below can set blue again.
		desk.blue = hall.blue = 0;
		scenes.findViewById(R.id.sceneimg1).performClick();
		Phone.settle();
		assertEquals(255, desk.blue);
		assertEquals(255, hall.blue);

		// a new scene starts with its own one bulb selected, whatever the last one chose
		View fresh = App.press(scenes.findViewById(R.id.addbtn)).findViewById(R.id.imgscene);
		App.touch(fresh, MotionEvent.ACTION_DOWN, 200, 200);
		assertEquals(1, config.curPointBulb.size());
		// a drag shorter than the moves between updates ends where it is let go
		App.touch(fresh, MotionEvent.ACTION_MOVE, 300, 475);
		App.touch(fresh, MotionEvent.ACTION_UP, 300, 475);
		// The colour is the bundled disc's, so the new editor shows that disc and not the previous
		// photo.
		assertEquals(bundledDisc(), Color.rgb(desk.red, desk.green, desk.blue));
	}

	@Test
	public void anEditedSceneKeepsItsNameAndIdAndAnEmptyNameSavesNothing() throws Exception {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		// Gone is inserted and then deleted, so Evening keeps id 2 while it stands in slot 0; the
		// save below must update row 2.
		ScenesTest.addScene("Gone", "[]");
		// the second bulb's flag stands over the first bulb's point
		ScenesTest.addScene("Evening", "[" + ScenesTest.rule(desk.address, 0xffff0000, 150) + ","
				+ ScenesTest.rule("C4:BE:84:00:00:02", 0, 100).replace("\"y\":300", "\"y\":360") + "]");
		SQLiteDatabase db = ScenesTest.db();
		db.execSQL("DELETE FROM scene WHERE id = 1");
		db.close();
		Activity scenes = ScenesTest.scenes();

		// Item 0 of the long-press menu opens the editor on that scene.
		ScenesTest.menu(scenes, 0, 0);
		Activity editor = Phone.open();
		// The second entry names a bulb that is not in the list, yet it is still loaded.
		assertEquals(2, config.SceneArray.size());
		assertEquals(300, config.SceneArray.get(0).x);
		assertEquals(150, config.SceneArray.get(0).br);
		// with no picture of its own the bundled disc is drawn at its full size
		View disc = editor.findViewById(R.id.imgscene);
		Bitmap shown = Bitmap.createBitmap(disc.getWidth(), disc.getHeight(), Bitmap.Config.ARGB_8888);
		disc.draw(new Canvas(shown));
		assertEquals(bundledDisc(), shown.getPixel(700, 475));
		Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		editor.findViewById(R.id.photobtn).performClick();
		// The positive choice this time; the photo and the crop then come through the same two
		// answers.
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.answer(editor, photo);
		Phone.answer(editor, null);
		// a second photo whose crop is cancelled leaves the first
		editor.findViewById(R.id.photobtn).performClick();
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.answer(editor, photo);
		// The crop's request is answered with RESULT_CANCELED, which must leave the green picture
		// in place.
		org.robolectric.Shadows.shadowOf(editor).receiveResult(
				org.robolectric.Shadows.shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		editor.findViewById(R.id.nextbtn).performClick();
		Phone.settle();
		// The edited scene is saved under its old name and id, with the picture stored as a jpg
		// file that exists.
		String[] saved = row(2);
		assertEquals("Evening", saved[0]);
		assertTrue(saved[1].endsWith(".jpg"));
		assertTrue(new File(saved[1]).exists());
		// Green comes from the first photo under the first bulb's flag, because the cancelled crop
		// left that photo.
		assertEquals(Color.GREEN, new JSONArray(saved[2]).getJSONObject(0).getInt("color"));

		editor = App.press(scenes.findViewById(R.id.addbtn));
		editor.findViewById(R.id.nextbtn).performClick();
		name("");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nameisempty),
				ShadowToast.getTextOfLatestToast());
		// With the empty name refused, no third row is written.
		assertEquals(null, row(3));
	}

	@Test
	public void aSceneWhosePictureIsNoPictureStillOpens() throws Exception {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		File pic = new File(DBManager.DB_PATH, "note.jpg");
		// The file holds text, not image data, so the picture cannot be decoded.
		Files.write(pic.toPath(), "no picture".getBytes());
		SQLiteDatabase db = ScenesTest.db();
		db.execSQL("INSERT INTO scene(name, pic, rule) VALUES(?, ?, ?)", new Object[] { "Evening", pic.getPath(),
				"[" + ScenesTest.rule(desk.address, 0xffff0000, 150) + "]" });
		db.close();
		ScenesTest.menu(ScenesTest.scenes(), 0, 0);
		Phone.open();

		// The stored colour survives the failed decode.
		assertEquals(0xffff0000, config.SceneArray.get(0).Color);
	}
}
