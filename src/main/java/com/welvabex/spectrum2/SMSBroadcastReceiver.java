package com.welvabex.spectrum2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The intent is ignored; only its arrival is passed on, as 2009.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// forward the received-SMS event to the app's message dispatcher
        config.SendMsg(null, config.BLE_CMG, null);
	}

}
