/*
 * Starts the app from MainActivity with Phone.setUp and Phone.start and checks what the startup LE
 * scan leaves in config.lights. The cases are: the style taken from each advertised name, the
 * toast when nothing is found, Bluetooth off until the app turns it on, filtering by name with a
 * cap of ten bulbs, a saved list narrowing the scan, and a phone without BLE.
 */
package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Bulb;
import standin.Phone;

/** Job 1: the start, its LE scan and the scan's rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void bulbsFoundByTheScanAreListed() {
		// A DELIGHT bulb must come out with style 0 and a SATECHILED-1 bulb with style 1, in scan
		// order.
		Phone.setUp(true, new Bulb("DELIGHT", "C4:BE:84:00:00:01", "Desk", 3, 25),
				new Bulb("SATECHILED-1", "C4:BE:84:00:00:02", "Strip", 3, 25));
		Activity frame = Phone.start();

		assertTrue(frame instanceof frameActivity);
		assertEquals(2, config.lights.size());
		assertEquals("C4:BE:84:00:00:01", config.lights.get(0).address);
		assertEquals(0, config.lights.get(0).style);
		assertEquals(1, config.lights.get(1).style);
	}

	@Test
	public void noBulbShowsTheNoticeAndStillOpensTheMainPage() {
		// No bulbs are in range, so the nodevice toast must appear, yet the main page still opens.
		Phone.setUp(true);
		Activity frame = Phone.start();

		assertTrue(frame instanceof frameActivity);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nodevice),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothOffIsSwitchedOnAndTheServicesBoundOnStateOn() {
		// Bluetooth starts off; after the app switches it on, the BLE service must still be bound
		// and the Shelf bulb listed.
		Phone.setUp(false, new Bulb("LEDBELF", "C4:BE:84:00:00:03", "Shelf", 3, 25));
		Phone.start();

		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertNotNull(config.mBluetoothLeService);
		assertEquals(1, config.lights.size());
	}

	@Test
	public void theScanTakesOnlyKnownNamesAndAtMostTenBulbs() {
		// Thirteen bulbs: index 0 advertises HEADSET and must be skipped, while indices 1 to 12
		// alternate SATECHILED-0 (odd) and DELIGHT (even). That leaves twelve known names, so only
		// the cap can limit the list to 10. The addresses end in %02X of i, giving 01 to 0C.
		Bulb[] bulbs = new Bulb[13];
		bulbs[0] = new Bulb("HEADSET", "C4:BE:84:00:01:00", "Other", 3, 25);
		for (int i = 1; i < bulbs.length; i++)
			bulbs[i] = new Bulb(i % 2 == 0 ? "DELIGHT" : "SATECHILED-0", String.format("C4:BE:84:00:01:%02X", i), "B", 3, 25);
		Phone.setUp(true, bulbs);
		Phone.start();

		assertEquals(10, config.lights.size());
		for (config.light l : config.lights)
			assertTrue(!l.address.equals("C4:BE:84:00:01:00"));
	}

	@Test
	public void withASavedListTheScanOnlyFindsTheSavedBulbs() {
		Phone.setUp(true, App.bulb("C4:BE:84:00:00:01", "Saved", 25),
				App.bulb("C4:BE:84:00:00:02", "New", 25));
		// The saved list holds only 00:01, so "New" at 00:02 must not be added although it is in
		// range, and the saved bulb is marked isfind.
		RuntimeEnvironment.getApplication().getSharedPreferences("LightList", 0).edit()
				.putString("list", "[{\"addr\":\"C4:BE:84:00:00:01\",\"name\":\"Saved\",\"cmg\":0,\"style\":0}]")
				.commit();
		Phone.start();

		assertEquals(1, config.lights.size());
		assertTrue(config.lights.get(0).isfind);
	}

	@Test
	public void aPhoneWithoutBleIsToldSoAndTheAppCloses() {
		Phone.setUp(true);
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// as on a phone, a connection that was never bound cannot be unbound
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		// destroy() follows create() at once, so the app's teardown runs with unbinding set to
		// throw for connections that were never bound.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().destroy().get();

		assertTrue(main.isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported),
				ShadowToast.getTextOfLatestToast());
	}
}
