/*
 * Covers the firmware upgrade offered when a bulb's version lies above 3.17 and below the
 * server's, and the app update offered when the server's version code is newer. Each test builds
 * an UpdateServer with a firmware version, an image, an app version code and an apk, starts the
 * app, accepts the offer dialog and then checks the bulbs, toasts, dialogs or the installer
 * intent. The @After method stops the server, so every test must assign it.
 */
package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Bulb;
import standin.Phone;
import standin.UpdateServer;

/** Jobs 12 and 13: the firmware upgrade and the app update check. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	UpdateServer server;

	/** A firmware image; it ends with its version, 3.30. */
	static byte[] file(int size) {
		// Fills byte i with (byte)(i*7+200), so f[0] is -56 and f[1] is -49, then puts 3 and 30 in
		// the last two bytes as the image's version.
		byte[] f = new byte[size];
		for (int i = 0; i < size; i++)
			f[i] = (byte) (i * 7 + 200);
		f[size - 2] = 3;
		f[size - 1] = 30;
		return f;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void anOutdatedBulbUploadsTheFirmwareThenTheNextOneFollows() throws Exception {
		// Both bulbs, at 3.25 and 3.20, lie above 3.17 and below 3.30, so both qualify; Desk goes
		// first.
		server = new UpdateServer("3.30", file(1013), 103, new byte[0]);
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25), hall = App.bulb("C4:BE:84:00:00:02", "Hall", 20);
		App.startWith(desk, hall);
		BluetoothGatt hallLink = config.lights.get(1).mBluetoothGatt;
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progrtext);

		assertTrue(desk.uploaded);
		assertEquals("98%", progress.getText().toString());
		assertEquals("Desk Upgrade successful", ShadowToast.getTextOfLatestToast());
		assertEquals("3.30", config.lights.get(0).ver);
		// Four seconds later Desk itself reports minor 30, and the app's version for it must still
		// read 3.30.
		Phone.run(4000);
		assertEquals(30, desk.minor);
		assertEquals("3.30", config.lights.get(0).ver);
		// Hall, let go for the upload, is linked anew and its first link closed
		assertTrue(App.link(hallLink).isClosed());

		// Another 21 seconds let Hall's turn come and its upload finish.
		Phone.run(21000);
		assertTrue(hall.uploaded);
		assertEquals("Hall Upgrade successful", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFileAlteredAfterItsChecksumIsNotSent() throws Exception {
		server = new UpdateServer("3.30", file(500), 103, new byte[0]);
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		// One byte of the server's image changes after the offer, so the data sent no longer
		// matches its checksum: the bulb is not upgraded, the dialog closes and the version stays
		// 3.25.
		server.firmware[10]++;
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();

		assertFalse(desk.uploaded);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("3.25", config.lights.get(0).ver);
	}

	@Test
	public void onlyBulbsAbove317AndBelowTheServerAreOffered() throws Exception {
		server = new UpdateServer("3.30", file(100), 103, new byte[0]);
		// Old at 3.17 is not above 3.17 and New at 3.30 is not below the server, so no dialog is
		// shown at all.
		App.startWith(App.bulb("C4:BE:84:00:00:01", "Old", 17), App.bulb("C4:BE:84:00:00:02", "New", 30));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aNewerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
		byte[] apk = file(3000);
		// Version code 104 leads to an app offer, while 103 in theSameAppVersionIsNotOffered does
		// not.
		server = new UpdateServer("0.00", new byte[0], 104, apk);
		App.startWith();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.newappmsg),
				org.robolectric.Shadows.shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = null;
		// The download runs in real time, so the test polls up to 100 times 100 ms, settling each
		// time, until an activity start appears.
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(100);
			Phone.settle();
			install = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// The intent must carry the APK MIME type and point at a file whose bytes equal the
		// server's apk.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(Paths.get(install.getData().getPath()))));
	}

	@Test
	public void aFailedAppDownloadClosesItsDialogAndSaysSo() throws Exception {
		server = new UpdateServer("0.00", new byte[0], 104, new byte[0]);
		App.startWith();
		// The server stops before the offer is accepted, so the download must fail; the loop polls
		// for up to ten seconds for the failure toast.
		server.stop();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !"Upgrade failed".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			Phone.settle();
		}
		assertEquals("Upgrade failed", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theSameAppVersionIsNotOffered() throws Exception {
		server = new UpdateServer("0.00", new byte[0], 103, new byte[0]);
		App.startWith();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
