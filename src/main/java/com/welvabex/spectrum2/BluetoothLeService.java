/*
 * Manages one GATT connection per light, using the light's index in config.lights as the tag that
 * every method takes. A client binds, calls initialize(), then calls connect(tag, address); the
 * stack then reports events through mGattCallback. The callback finds the light's index by
 * matching the GATT handle. It then posts a Message to config.bleThread's handler, with the index
 * under "TAG" and, for data events, the characteristic bytes under "EXTRA_DATA". Reads, writes and
 * notification changes go through the handle stored on that light, and unbinding closes every
 * handle.
 */
package com.welvabex.spectrum2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    public static final String BLE_PAIRE = "android.bluetooth.device.action.PAIRING_REQUEST";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * A single LocalBinder is returned to every bind; its getService() hands out this instance
     * directly, which only works for clients in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Release all GATT connections when the client unbinds.
        close();
        return super.onUnbind(intent);
    }

    /**
     * connect, disconnect and the characteristic calls all return early while mBluetoothAdapter is
     * null, so this must succeed first. The manager is cached, but the adapter is fetched again on
     * each call.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService
                    (Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * tag indexes config.lights and must be in range, or get() throws. Because autoConnect is
     * true, the stack connects whenever the device becomes reachable. This method returns true
     * before any link exists, and the outcome arrives later in onConnectionStateChange.
     */
    public boolean connect(int tag, final String address) {

        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // The light is marked as connecting before the device lookup, so it is already marked when
        // the false return for a missing device happens.
        config.lights.get(tag).mConnectionState = BluetoothProfile.STATE_CONNECTING;
        System.out.println("new connect ........................");

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // A handle from an earlier connect is closed first, so its client slot is released.
        if (config.lights.get(tag).mBluetoothGatt != null)
            config.lights.get(tag).mBluetoothGatt.close();
        config.lights.get(tag).mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        return true;
    }


    public void disconnect(int tag) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Tag 0xff means every light. Entries without a connection are skipped, for one light too.
        if (tag == 0xff) {
            for (int i = 0; i < config.lights.size(); i++) {
                if (config.lights.get(i).mBluetoothGatt != null) {
                    config.lights.get(i).mBluetoothGatt.disconnect();
                }
            }
        } else if (config.lights.get(tag).mBluetoothGatt != null) {
            config.lights.get(tag).mBluetoothGatt.disconnect();
        }

    }

    /**
     * Unlike disconnect, this releases each handle and sets the field to null, so the next connect
     * for that light builds a new handle.
     */
    public void close() {
        for (int i = 0; i < config.lights.size(); i++) {
            if (config.lights.get(i).mBluetoothGatt != null) {
                config.lights.get(i).mBluetoothGatt.close();
                config.lights.get(i).mBluetoothGatt = null;
            }
        }
    }


    /**
     * The read is asynchronous; its value comes back in onCharacteristicRead, not from this call.
     */
    public void readCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || config.lights.get(tag).mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        config.lights.get(tag).mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * A null characteristic is ignored, and the write's boolean result is not passed back to the
     * caller.
     */
    public void writeCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || config.lights.get(tag).mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (characteristic != null)
            config.lights.get(tag).mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(int tag, BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || config.lights.get(tag).mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (config.lights.get(tag).mBluetoothGatt == null)
            return;

        if (characteristic != null)
            config.lights.get(tag).mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

    }

    /**
     * Returns null when the light has no handle. The list is only filled after discovery has
     * finished, that is, after ACTION_GATT_SERVICES_DISCOVERED has been posted for this tag.
     */
    public List<BluetoothGattService> getSupportedGattServices(int tag) {
        if (config.lights.get(tag).mBluetoothGatt == null) return null;
        return config.lights.get(tag).mBluetoothGatt.getServices();
    }


    // Forwards GATT events to the BLE thread as message codes 1010..1015.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks receive only the handle, so the index is found by comparing handles. If no
            // light holds this handle, tag ends equal to config.lights.size() and that value is
            // posted.
            int tag = 0;
            for (tag = 0; tag < config.lights.size(); tag++) {
                if (gatt.equals(config.lights.get(tag).mBluetoothGatt))
                    break;
            }
            // Discovery is started only on a connected state; its result comes back in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(config.ACTION_GATT_CONNECTED, tag);
                // Attempts to discover services after successful connection.
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                System.out.printf("Disconnected from GATT server.tag = %d\n", tag);
                broadcastUpdate(config.ACTION_GATT_DISCONNECTED, tag);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                System.out.println("...........STATE_CONNECTING");
                return;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                System.out.println("...........STATE_DISCONNECTING");
                return;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            System.out.printf("onServicesDiscovered..........................\n");
            int tag = 0;
            for (tag = 0; tag < config.lights.size(); tag++) {
                if (gatt.equals(config.lights.get(tag).mBluetoothGatt))
                    break;
            }
            System.out.printf("mGattCallBack..........discovered=%d status=%d\n", tag, status);
            // A failed discovery is only logged, so the BLE thread never hears about it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(config.ACTION_GATT_SERVICES_DISCOVERED, tag);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {


            // Both constants are compared with the first eight hex digits of the UUID. For a
            // Bluetooth base UUID such as 00002a00-0000-1000-8000-00805f9b34fb, which is version
            // 1, timestamp() cast to int yields 0x2a00.
            long nameuuid = 0x2a00;
            long veruuid = 0xfff1;
            int value = (int) characteristic.getUuid().timestamp();
            int tag = 0;
            for (tag = 0; tag < config.lights.size(); tag++) {
                if (gatt.equals(config.lights.get(tag).mBluetoothGatt))
                    break;
            }
            // A failed read, or a read of any other characteristic, posts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (value == nameuuid) {
                    broadcastUpdate(config.ACTION_DATA_NAME, characteristic, tag);
                } else if (value == veruuid) {
                    broadcastUpdate(config.ACTION_DATA_VER, characteristic, tag);
                }

            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            int tag = 0;
            for (tag = 0; tag < config.lights.size(); tag++) {
                if (gatt.equals(config.lights.get(tag).mBluetoothGatt))
                    break;
            }
            // Every notification is posted under one code, whatever the characteristic.
            broadcastUpdate(config.ACTION_DATA_AVAILABLE, characteristic, tag);
        }
    };


    /**
     * These callbacks run on a Bluetooth binder thread. Sending to config.bleThread's handler
     * moves the work onto that thread's looper, in the order the events arrive.
     */
    private void broadcastUpdate(int cmd, int tag) {
        Message msg = new Message();
        Bundle b = new Bundle();

        msg.obj = null;
        msg.what = cmd;
        b.putInt("TAG", tag);
        msg.setData(b);
        config.bleThread.getHandler().sendMessage(msg);
    }

    private void broadcastUpdate(int cmd, final BluetoothGattCharacteristic characteristic, int tag) {
        // The characteristic's current bytes are put in the bundle, so the receiver gets this
        // value even if the characteristic changes later.
        byte[] data = characteristic.getValue();

        Message msg = new Message();
        Bundle b = new Bundle();

        msg.obj = null;
        msg.what = cmd;
        b.putInt("TAG", tag);
        b.putByteArray("EXTRA_DATA", data);
        msg.setData(b);
        config.bleThread.getHandler().sendMessage(msg);
    }

    public int getTag() {
        return 0;
    }

}
