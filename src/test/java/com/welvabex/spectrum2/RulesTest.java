package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Bulb;
import standin.Phone;

/** Job 5: the rules, read from the bulb, listed, edited and written back. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** Puts a rule in slot i of the bulb's table as the bulb keeps it. */
	static void rule(Bulb b, int i, int flags, int start, int end, int fade) {
		// Slot layout as the tests use it: byte 0 marks the slot as used, 17 holds flags, 18 and
		// 19 the start as hour and minute, 20 and 21 the end, 27 the fade. Times are given as
		// hour*100+minute, so 705 becomes 7 and 5, while 25500 puts 255 in the hour, which the
		// list shows as no time.
		int o = i * 30;
		b.rules[o] = 1;
		// In the list test, bit 0x80 is the enable switch and the low bits are days: 0x3E reads as
		// workdays, 0x41 as weekend, 0x7F as every day, no day bits as once, and 0x0A as Mon,Wed.
		b.rules[o + 17] = (byte) flags;
		b.rules[o + 18] = (byte) (start / 100);
		b.rules[o + 19] = (byte) (start % 100);
		b.rules[o + 20] = (byte) (end / 100);
		b.rules[o + 21] = (byte) (end % 100);
		b.rules[o + 27] = (byte) fade;
	}

	static Activity openRules() {
		Activity list = App.press(App.row(0).findViewById(R.id.rulebtn));
		// Gives the list time to read the rules from the bulb before its rows are inspected.
		Phone.run(1500);
		return list;
	}

	static View listRow(Activity list, int i) {
		return ((ListView) list.findViewById(R.id.listrule)).getChildAt(i);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aRuleMadeInTheEditorIsWrittenToTheBulb() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		Activity list = openRules();

		Activity edit = App.press(list.findViewById(R.id.addrule));
		edit.findViewById(R.id.checkday1).performClick();
		edit.findViewById(R.id.checkday3).performClick();
		edit.findViewById(R.id.checkoff).performClick();
		edit.findViewById(R.id.rulestart).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity disc = App.press(edit.findViewById(R.id.coloron));
		disc.findViewById(R.id.imageViewG).performClick();
		disc.findViewById(R.id.discback).performClick();
		Phone.settle();
		((SeekBar) edit.findViewById(R.id.seekfad)).setProgress(15);
		edit.findViewById(R.id.savebtn).performClick();
		Phone.run(1500);

		assertEquals(1, desk.rules[0]);
		// 0x8A is the enable bit 0x80 together with 0x0A, the Monday and Wednesday bits set by
		// checkday1 and checkday3.
		assertEquals((byte) 0x8A, desk.rules[17]);
		assertEquals(7, desk.rules[18]);
		assertEquals(30, desk.rules[19]);
		// checkoff leaves the end unset, so its hour is stored as 255.
		assertEquals((byte) 255, desk.rules[20]);
		// Bytes 22 to 24 hold the colour from the disc's green button: 0, 255, 0.
		assertEquals(0, desk.rules[22]);
		assertEquals((byte) 255, desk.rules[23]);
		assertEquals(0, desk.rules[24]);
		assertEquals(15, desk.rules[27]);
		assertEquals("07:30", text(listRow(list, 0), R.id.starttext));
	}

	@Test
	public void theListShowsEachRuleAsTheBulbHoldsIt() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		rule(desk, 0, 0x80 | 0x3E, 705, 2300, 15);
		rule(desk, 1, 0x41, 800, 25500, 40);
		rule(desk, 2, 0x80 | 0x7F, 25500, 2200, 0);
		rule(desk, 3, 0x80, 600, 700, 0);
		rule(desk, 4, 0x80 | 0x0A, 600, 700, 0);
		App.startWith(desk, App.bulb("C4:BE:84:00:00:02", "Hall", 25));
		Activity list = openRules();

		String[] days = { RuntimeEnvironment.getApplication().getString(R.string.workday),
				RuntimeEnvironment.getApplication().getString(R.string.Weekend),
				RuntimeEnvironment.getApplication().getString(R.string.everyday),
				RuntimeEnvironment.getApplication().getString(R.string.once), "Mon,Wed" };
		for (int i = 0; i < 5; i++)
			assertEquals(days[i], text(listRow(list, i), R.id.textday));
		assertEquals("07:05", text(listRow(list, 0), R.id.starttext));
		assertEquals(true, ((ToggleButton) listRow(list, 0).findViewById(R.id.enablebtn)).isChecked());
		assertEquals(false, ((ToggleButton) listRow(list, 1).findViewById(R.id.enablebtn)).isChecked());
		assertEquals(View.GONE, listRow(list, 1).findViewById(R.id.stoptext).getVisibility());
		assertEquals(View.GONE, listRow(list, 2).findViewById(R.id.starttext).getVisibility());
		assertEquals(15, config.rulelist.get(0).fadetime);
		assertEquals(40, config.rulelist.get(1).fadetime);

		// five is the most: add opens no editor
		list.findViewById(R.id.addrule).performClick();
		Phone.settle();
		assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// the next bulb's list shows none of these while its own rules are read
		list.finish();
		Activity other = App.press(App.row(1).findViewById(R.id.rulebtn));
		assertEquals(0, ((ListView) other.findViewById(R.id.listrule)).getCount());
	}

	@Test
	public void aRuleIsEditedByTapAndDeletedFromTheLongPressMenu() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		rule(desk, 0, 0x80 | 0x3E, 705, 2300, 15);
		rule(desk, 1, 0x41, 800, 2000, 40);
		App.startWith(desk);
		Activity list = openRules();

		Activity edit = App.press(listRow(list, 0));
		edit.findViewById(R.id.enablebtn).performClick();
		edit.findViewById(R.id.savebtn).performClick();
		Phone.run(1500);
		// Switching the rule off clears only 0x80 and keeps the day bits 0x3E.
		assertEquals((byte) 0x3E, desk.rules[17]);

		// a press held on a row opens the menu and no editor
		App.touch(listRow(list, 0), MotionEvent.ACTION_DOWN, 10, 10);
		// Held for 1000 before release, long enough for a long press to fire.
		Phone.run(1000);
		App.touch(listRow(list, 0), MotionEvent.ACTION_UP, 10, 10);
		assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		AlertDialog menu = App.dialog();
		org.robolectric.Shadows.shadowOf(menu).clickOnItem(1);
		Phone.run(1500);
		// Deleting slot 0 moves the second rule down: its flags now sit at byte 17, and slot 1 is
		// marked unused at byte 30.
		assertEquals((byte) 0x41, desk.rules[17]);
		assertEquals(0, desk.rules[30]);
		assertEquals(1, config.rulelist.size());
	}

	/** A notification from light i, as its link hands it to the app. */
	static void answer(int i, byte[] fragment) {
		BluetoothGatt gatt = config.lights.get(i).mBluetoothGatt;
		// 0x10 and 0x01 are the notify property and the read permission of
		// BluetoothGattCharacteristic.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0x10, 0x01);
		c.setValue(fragment);
		// Calls the callback the app registered with this link directly, so the fragment arrives
		// on the test thread as if the link had notified it.
		App.link(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
	}

	@Test
	public void answersOfTwoBulbsComingTogetherAreEachRead() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25), hall = App.bulb("C4:BE:84:00:00:02", "Hall", 25);
		rule(desk, 0, 0x80 | 0x3E, 705, 2300, 15);
		App.startWith(desk, hall);
		openRules();
		byte[] getRules = { 0x0f, 5, 8, 0, 0, 0, 9, -1, -1 }, getStatus = { 0x0f, 5, 4, 0, 0, 0, 5, -1, -1 };

		// Hall's status comes between the fragments of Desk's rules
		rule(desk, 1, 0x41, 800, 2000, 40);
		hall.br = 50;
		List<byte[]> rules = desk.write(0xFFF3, getRules);
		answer(0, rules.get(0));
		answer(1, hall.write(0xFFF3, getStatus).get(0));
		for (int i = 1; i < rules.size(); i++)
			answer(0, rules.get(i));
		Phone.settle();
		// Two rules show that Desk's answer was completed across Hall's fragment, and br 50 shows
		// that Hall's status was read as well.
		assertEquals(2, config.rulelist.size());
		assertEquals(50, config.lights.get(1).br);

		// a fragment that comes twice runs past the answer's length: that answer is lost, the next one is read
		answer(0, rules.get(0));
		// With fragment 1 sent again in the loop, the broken answer receives fragments 0, 1, 1, 2
		// and so on.
		answer(0, rules.get(1));
		for (int i = 1; i < rules.size(); i++)
			answer(0, rules.get(i));
		// A third rule tells the answers apart: only the fresh answer carries three rules.
		rule(desk, 2, 0x80, 600, 700, 0);
		for (byte[] fragment : desk.write(0xFFF3, getRules))
			answer(0, fragment);
		Phone.settle();
		assertEquals(3, config.rulelist.size());
	}
}
