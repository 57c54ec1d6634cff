/*
 * Stand-in for the phone's Bluetooth adapter: enable() switches it on and sends the STATE_ON
 * broadcast a phone sends, and an LE scan finds the bulbs in range (Bulb.inRange) under their
 * advertised names.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowBulbAdapter extends ShadowBluetoothAdapter {
	@RealObject
	private BluetoothAdapter adapter;

	@Implementation
	protected boolean enable() {
		super.enable();
		// A phone turns Bluetooth on asynchronously and broadcasts STATE_TURNING_ON first; this
		// stub broadcasts STATE_ON at once, always with STATE_OFF as the previous state.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
						.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
						.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		return true;
	}

	@Implementation
	protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
		super.startLeScan(callback);
		for (Bulb bulb : Bulb.inRange) {
			final BluetoothDevice device = adapter.getRemoteDevice(bulb.address);
			shadowOf(device).setName(bulb.advertised);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					if (getLeScanCallbacks().contains(callback))
						callback.onLeScan(device, -60, new byte[0]);
				}
			}, 200);
		}
		return true;
	}
}
