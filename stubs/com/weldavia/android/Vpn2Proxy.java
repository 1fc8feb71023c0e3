/*
 * Stand-in for the native tun-to-proxy bridge (a device-level packet forwarder, not in the
 * sources). It keeps the descriptor it is handed and forwards nothing. See README.md, "Stand-ins".
 */
package com.weldavia.android;

import android.util.Log;

public class Vpn2Proxy {
	static int fd = -1;
	static int mtu;

	public static void Start(int tunFd, int tunMtu) {
		fd = tunFd;
		mtu = tunMtu;
		Log.i("Vpn2Proxy", "stand-in bridge holds tun fd " + tunFd + ", mtu " + tunMtu);
	}
}
