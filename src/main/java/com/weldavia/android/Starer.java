package com.weldavia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the filter service at boot. AngelaClient.EnableStart switches this receiver by name.
 */
public class Starer extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ProxyService.start(context);
	}
}
