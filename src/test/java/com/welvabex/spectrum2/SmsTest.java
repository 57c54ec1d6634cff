/*
 * Checks that an SMS_RECEIVED broadcast makes only the bulbs whose call/message switch is on
 * flash, each exactly once.
 */
package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Bulb;
import standin.Phone;

/** Job 11: an SMS flashes the bulbs whose call / message switch is on. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	@Test
	public void anSmsFlashesOnlyTheBulbsWithTheSwitchOn() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25), hall = App.bulb("C4:BE:84:00:00:02", "Hall", 25);
		App.startWith(desk, hall);
		// Opens row 1's configuration screen (Hall) and turns its call/message switch on; Desk's
		// switch is left off.
		App.press(App.row(1).findViewById(R.id.cfgbtn)).findViewById(R.id.switchcallmsg).performClick();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		Phone.settle();
		// flashes counts the flash commands each bulb received.
		assertEquals(0, desk.flashes);
		assertEquals(1, hall.flashes);
	}
}
