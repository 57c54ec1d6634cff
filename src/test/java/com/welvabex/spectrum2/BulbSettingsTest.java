package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Bulb;
import standin.Phone;

/** Job 7: a bulb's settings. */
@RunWith(RobolectricTestRunner.class)
public class BulbSettingsTest {

	/**
	 * Opens the name dialog, types into the EditText that is the dialog's view and confirms;
	 * settling lets the rename finish before the caller asserts.
	 */
	static void rename(Activity edit, String name) {
		edit.findViewById(R.id.editname).performClick();
		AlertDialog dialog = App.dialog();
		((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	@Test
	public void renameProximityCallSwitchAndResetReachTheBulb() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		Activity edit = App.press(App.row(0).findViewById(R.id.cfgbtn));
		// The firmware text joins the 3 that App.bulb gives every bulb with the minor: 3 and 25
		// read V3.25.
		assertEquals("V3.25", ((TextView) edit.findViewById(R.id.fwname)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.nfclayout).getVisibility());
		String done = RuntimeEnvironment.getApplication().getString(R.string.confsuccessful);

		rename(edit, "Porch");
		assertEquals("Porch", desk.name);
		assertEquals(done, ShadowToast.getTextOfLatestToast());

		edit.findViewById(R.id.switchnfc).performClick();
		Phone.settle();
		assertEquals(1, desk.nfc);

		edit.findViewById(R.id.switchcallmsg).performClick();
		// The call switch is checked in the JSON saved under LightList, not on the bulb.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("LightList", 0)
				.getString("list", "").contains("\"cmg\":1"));

		// Reset and rename show the same text, so clearing here makes the assertion below see only
		// the reset's toast.
		ShadowToast.reset();
		edit.findViewById(R.id.button1).performClick();
		Phone.settle();
		assertEquals(0, desk.nfc);
		assertEquals(done, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyNameIsRefusedAndOldBulbsHaveNoProximityRow() {
		Bulb old = App.bulb("C4:BE:84:00:00:01", "Old", 17);
		App.startWith(old);
		Activity edit = App.press(App.row(0).findViewById(R.id.cfgbtn));
		assertEquals(View.GONE, edit.findViewById(R.id.nfclayout).getVisibility());

		// The empty name must change neither the bulb nor devname and must show the nameisempty
		// toast.
		rename(edit, "");
		assertEquals("Old", old.name);
		assertEquals("Old", ((TextView) edit.findViewById(R.id.devname)).getText().toString());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nameisempty),
				ShadowToast.getTextOfLatestToast());
	}
}
