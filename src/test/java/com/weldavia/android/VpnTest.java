package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;

/** VPN mode: the menu starts the VPN service, which hands its tun interface to the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTest.Tun.class)
public class VpnTest {

	/** the device's tun driver: records the interface asked for and opens a file in its place */
	@Implements(VpnService.Builder.class)
	public static class Tun {
		/**
		 * Each entry is "address a/n" or "route a/n", in call order, so the test can check what
		 * the service asked for.
		 */
		static final List<String> asked = new ArrayList<String>();
		@RealObject
		VpnService.Builder builder;

		@Implementation
		protected VpnService.Builder addAddress(String address, int prefixLength) {
			asked.add("address " + address + "/" + prefixLength);
			// Returning the real builder keeps the service's chained calls working.
			return builder;
		}

		@Implementation
		protected VpnService.Builder addRoute(String address, int prefixLength) {
			asked.add("route " + address + "/" + prefixLength);
			return builder;
		}

		static ParcelFileDescriptor tun;

		@Implementation
		protected ParcelFileDescriptor establish() throws Exception {
			// Kept in tun so the test can check after destroy that the service closed the
			// descriptor.
			return tun = ParcelFileDescriptor.open(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tun"),
					ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		}
	}

	@Test
	public void enabledVpnStartsAndHandsTheTunToTheBridge() throws Exception {
		Host.freshStart();
		// Turning off the welcome screen lets the launched menu go straight to the VPN consent
		// request.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(AngelaDefine.PREFS_SHOW_WELCOME, false).putBoolean(AngelaDefine.PREFS_ENABLE_VPN, true).commit();
		Activity menu = StartTest.launch();
		// The consent request is the next activity started for result; answering RESULT_OK stands
		// in for the user granting it.
		Intent consent = shadowOf(menu).getNextStartedActivityForResult().intent;
		shadowOf(menu).receiveResult(consent, Activity.RESULT_OK, null);
		String started = "";
		// Drains every queued service start, so a failed assertion lists them all.
		for (Intent i; (i = Host.nextStartedService()) != null; )
			started += i.getComponent().getShortClassName() + " ";
		assertTrue(started, started.contains(".AngelaVpnService"));

		ServiceController<AngelaVpnService> vpn = Robolectric.buildService(AngelaVpnService.class).create().startCommand(0, 1);
		int fd = bridged();
		assertTrue(fd > 0);
		assertEquals(1500, Vpn2Proxy.mtu);
		String address = Utils.selectPrivateAddress();
		assertEquals("[address " + address + "/24, route 0.0.0.0/0, route " + Utils.getPrivateAddressSubnet(address) + "/24]",
				Tun.asked.toString());

		// a second start (sticky restart) hands the same interface again, and stopping closes it
		Vpn2Proxy.fd = -1;
		// With fd cleared, bridged() only sees a hand-off made by this second start.
		vpn.startCommand(0, 2);
		assertEquals(fd, bridged());
		// Still three entries: the restart reused the interface without calling the builder again.
		assertEquals(3, Tun.asked.size());
		vpn.destroy();
		assertFalse(Tun.tun.getFileDescriptor().valid());
	}

	private static int bridged() {
		// Polls up to 50 times at 100 ms, about five seconds, and returns -1 if no descriptor was
		// handed over.
		for (int i = 0; i < 50 && Vpn2Proxy.fd == -1; i++)
			Utils.AngelaSleep(100);
		return Vpn2Proxy.fd;
	}
}
