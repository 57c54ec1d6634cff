/*
 * Covers the sync with the bulbs and the main bulb list. This includes rows filled from the bulbs'
 * reported name, version, colour and brightness, a saved bulb out of range, and row sliders
 * sending brightness to the right bulb. It also covers the saved list surviving a restart with
 * awkward characters, an extra GATT characteristic, and scrolling leaving every bulb's brightness
 * untouched. Tests start through App.startWith or Phone.setUp/start, then read rows via App.row
 * and the bulbs' own fields.
 */
package com.welvabex.spectrum2;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.UUID;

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

	@Test
	public void syncConnectsTheBulbsAndReadsNameVersionAndStatus() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		// Desk reports pure red at brightness 120, so row 0 must show 120 on its slider, a
		// Color.RED background and an enabled colour button.
		desk.red = 255;
		desk.green = desk.blue = 0;
		desk.br = 120;
		// Hall advertises LEDBELF at version 3.17 with nfc 1; the sync must read its name and join
		// major and minor into ver "3.17".
		Bulb hall = new Bulb("LEDBELF", "C4:BE:84:00:00:02", "Hall", 3, 17);
		hall.nfc = 1;
		App.startWith(desk, hall);

		View row = App.row(0);
		assertEquals("Desk", ((TextView) row.findViewById(R.id.lightname)).getText().toString());
		assertEquals(120, ((SeekBar) row.findViewById(R.id.seekbr)).getProgress());
		assertEquals(Color.RED, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(true, row.findViewById(R.id.colorbtn).isEnabled());
		assertEquals(2, config.lights.get(1).mConnectionState);
		assertEquals("Hall", config.lights.get(1).name);
		assertEquals("3.17", config.lights.get(1).ver);
		// only 3.18 and 3.19 have proximity switched off at the sync
		assertEquals(1, hall.nfc);
	}

	@Test
	public void aBulbOutOfRangeStaysNotConnected() {
		Phone.setUp(true, App.bulb("C4:BE:84:00:00:01", "Desk", 25));
		// The saved list puts "Gone" (00:09, never in range) first and Desk second, so after 4000
		// ms row 0's colour button stays disabled while row 1's is enabled.
		RuntimeEnvironment.getApplication().getSharedPreferences("LightList", 0).edit().putString("list", "[{\"addr\":\"C4:BE:84:00:00:09\",\"name\":\"Gone\",\"cmg\":0,\"style\":0},"
				+ "{\"addr\":\"C4:BE:84:00:00:01\",\"name\":\"Desk\",\"cmg\":0,\"style\":0}]").commit();
		App.frame = Phone.start();
		Phone.run(4000);

		assertEquals(false, App.row(0).findViewById(R.id.colorbtn).isEnabled());
		assertEquals(true, App.row(1).findViewById(R.id.colorbtn).isEnabled());
	}

	@Test
	public void movingARowSliderReachesTheBulb() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		Bulb hall = App.bulb("C4:BE:84:00:00:02", "Hall", 25);
		hall.br = 50;
		App.startWith(desk, hall);

		SeekBar slider = (SeekBar) App.row(0).findViewById(R.id.seekbr);
		// Both points sit at half the slider's height; right is the track's end inside the right
		// padding, and middle lies halfway between the paddings.
		float y = slider.getHeight() / 2f, right = slider.getWidth() - slider.getPaddingRight();
		float middle = slider.getPaddingLeft() + (right - slider.getPaddingLeft()) / 2;
		// The touch goes down at the track's right end, drags to the middle and is released there;
		// the expected 100 allows a delta of 2 for pixel rounding.
		App.touch(slider, MotionEvent.ACTION_DOWN, right, y);
		App.touch(slider, MotionEvent.ACTION_MOVE, middle, y);
		App.touch(slider, MotionEvent.ACTION_UP, middle, y);
		Phone.run(4000);

		assertEquals(100, desk.br, 2);
		// The slider is fetched again so the check reads the one row 0 shows now.
		slider = (SeekBar) App.row(0).findViewById(R.id.seekbr);
		assertEquals(desk.br, slider.getProgress());

		// a touch on the other row's thumb that does not move it sends that row's own value
		SeekBar other = (SeekBar) App.row(1).findViewById(R.id.seekbr);
		float thumb = other.getPaddingLeft() + (right - other.getPaddingLeft()) / 4;
		// Down and up at the same point with no move between them: Hall must keep 50, so the touch
		// sends Hall's own value and not row 0's.
		App.touch(other, MotionEvent.ACTION_DOWN, thumb, y);
		App.touch(other, MotionEvent.ACTION_UP, thumb, y);
		Phone.run(4000);
		assertEquals(50, hall.br);
	}

	@Test
	public void theSavedListSurvivesARestartWithQuotesAndBackslashes() {
		// The name holds an apostrophe, double quotes and backslashes, all of which the saved list
		// must store and read back unchanged.
		String name = "Tom's \"big\" \\lamp\\";
		App.startWith(App.bulb("C4:BE:84:00:00:01", name, 25));

		// Clearing the lights before a new MainActivity is created means the list can only come
		// back from the saved preferences.
		config.lights.clear();
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(1, config.lights.size());
		assertEquals(name, config.lights.get(0).name);
		assertEquals("C4:BE:84:00:00:01", config.lights.get(0).address);
	}

	@Test
	public void aBulbWithACharacteristicOfItsOwnKeepsSyncing() {
		Bulb desk = App.bulb("C4:BE:84:00:00:01", "Desk", 25);
		App.startWith(desk);
		BluetoothGatt gatt = config.lights.get(0).mBluetoothGatt;
		// Adds a characteristic with an unfamiliar UUID to the first service and fires
		// onServicesDiscovered again; Desk's brightness then changes to 77, and the sync must
		// still pick it up.
		gatt.getServices().get(0).addCharacteristic(new BluetoothGattCharacteristic(
				UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f"), 0x02, 0x01));
		App.link(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		desk.br = 77;
		Phone.run(4000);

		assertEquals(77, config.lights.get(0).br);
	}

	@Test
	public void scrollingTheListLeavesEachBulbsBrightness() {
		Bulb[] bulbs = new Bulb[6];
		for (int i = 0; i < bulbs.length; i++) {
			bulbs[i] = App.bulb("C4:BE:84:00:00:0" + i, "B" + i, 25);
			// Brightness 30*i+20 gives 20, 50, 80, 110, 140 and 170 for the six bulbs.
			bulbs[i].br = 30 * i + 20;
		}
		App.startWith(bulbs);
		ListView list = (ListView) App.tab("1").findViewById(R.id.lightlist);
		// Scrolling by two row heights makes the list reuse rows; neither the app's copy nor any
		// bulb may change brightness.
		list.scrollListBy(App.row(0).getHeight() * 2);
		Phone.run(4000);

		for (int i = 0; i < bulbs.length; i++) {
			assertEquals(30 * i + 20, config.lights.get(i).br);
			assertEquals(30 * i + 20, bulbs[i].br);
		}
	}
}
