/*
 * A bound service whose binder runs Bluetooth LE scans through config.mBluetoothAdapter and adds
 * matching devices to config.lights. Each scan stops after a fixed delay and sends BLE_SCAN_STOP
 * to whichever UI handler is registered in config. isExist marks already-known lights as found
 * again during the scan.
 */
package com.welvabex.spectrum2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class LocalService extends Service {

    public SimpleBinder sBinder;

    public LocalService() {
        super();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        sBinder = new SimpleBinder();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return sBinder;
    }


    public class SimpleBinder extends Binder {
        /**
         * Get LocalService's instance
         */
        public LocalService getService() {
            return LocalService.this;
        }

        /**
         * Created when the binder is built in onCreate, so the delayed stop runs on the service's
         * main thread.
         */
        Handler mHandler = new Handler();

        /**
         * LE Scan; when enabled, stops after 5 seconds and notifies the UI.
         */
        public void scanLeDevice(final boolean enable) {
            if (enable) {
                // The stop is scheduled before the scan starts, so every started scan has its stop
                // already queued.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        System.out.println("stop scan 222");
                        if (config.findHandler != null)
                            config.findHandler.sendEmptyMessage(config.BLE_SCAN_STOP);
                        else if (config.Mhandler != null)
                            config.Mhandler.sendEmptyMessage(config.BLE_SCAN_STOP);
                    }
                }, 5000);

                config.mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }

        // LE Scan Callback
        private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // Devices named DELIGHT or LEDBELF, or whose name contains SATECHILED, are
                // accepted if their address is not already listed. For example, "SATECHILED-2" is
                // accepted, but its style is left at the default because neither branch matches.
                if (device.getName() != null) {
                    System.out.printf("name=%s  rssi=%d\n", device.getName(), rssi);
                    if ((device.getName().equals("DELIGHT")
                            || device.getName().equals("LEDBELF")
                            || device.getName().contains("SATECHILED"))
                            && !isExist(device.getAddress())) {
                        config.light l = new config.light();
                        l.address = device.getAddress();
                        if (device.getName().equals("DELIGHT") || device.getName().equals("SATECHILED-0"))
                            l.style = 0;
                        else if (device.getName().equals("LEDBELF") || device.getName().equals("SATECHILED-1"))
                            l.style = 1;
                        // New lights are added only while fewer than 10 are listed and
                        // config.newmodule is 0; beyond that, matching devices are dropped.
                        if (config.lights.size() < 10 && config.newmodule == 0) {
                            l.isfind = true;
                            config.lights.add(l);
                        }
                    }
                }

            }
        };

        /**
         * Addresses are compared ignoring case. Besides answering, a match sets isfind on the
         * existing light, so a rescan refreshes the found flag on lights already in the list.
         */
        private boolean isExist(String addr) {
            for (int i = 0; i < config.lights.size(); i++) {
                if (config.lights.get(i).address.equalsIgnoreCase(addr)) {
                    config.lights.get(i).isfind = true;
                    return true;
                }
            }
            return false;
        }
    }
}
