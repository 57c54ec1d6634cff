/*
 * Stand-in for the GATT link to a bulb: connectGatt connects a bulb in range a moment later,
 * discovery gives its one service, reads and writes go to the Bulb, and its answers come back as
 * notifications on 0xFFF4.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowBulbGatt extends ShadowBluetoothGatt {
	@RealObject
	private BluetoothGatt gatt;
	private final List<BluetoothGattService> services = new ArrayList<>();
	private BluetoothGattCharacteristic answers;

	static UUID uuid(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	private Bulb bulb() {
		return Bulb.at(gatt.getDevice().getAddress());
	}

	private void later(final int state) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (!isClosed() && bulb() != null)
					getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state);
			}
		}, 100);
	}

	@Override
	public void setGattCallback(BluetoothGattCallback callback) {
		super.setGattCallback(callback);
		later(BluetoothProfile.STATE_CONNECTED);
	}

	@Implementation
	protected void disconnect() {
		later(BluetoothProfile.STATE_DISCONNECTED);
	}

	@Implementation
	protected boolean discoverServices() {
		if (services.isEmpty()) {
			BluetoothGattService service = new BluetoothGattService(uuid(0xFFF0),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (int id : new int[] { 0x2A00, 0xFFF1, 0xFFF3, 0xFFF4 })
				service.addCharacteristic(new BluetoothGattCharacteristic(uuid(id), 0x1E, 0x11));
			answers = service.getCharacteristic(uuid(0xFFF4));
			services.add(service);
		}
		// On Android, onServicesDiscovered arrives after discoverServices returns; this stub calls
		// it before returning.
		getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		return true;
	}

	@Implementation
	protected List<BluetoothGattService> getServices() {
		return services;
	}

	@Implementation
	protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		return true;
	}

	@Implementation
	protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
		if (bulb() == null)
			return false;
		c.setValue(bulb().read((int) c.getUuid().timestamp()));
		// This read callback also comes synchronously here.
		getGattCallback().onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
		return true;
	}

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		if (bulb() == null)
			return false;
		// Notifications arrive before writeCharacteristic returns, and onCharacteristicWrite is
		// never called, unlike Android, which reports each write through it.
		for (byte[] notification : bulb().write((int) c.getUuid().timestamp(), c.getValue())) {
			answers.setValue(notification);
			getGattCallback().onCharacteristicChanged(gatt, answers);
		}
		return true;
	}
}
