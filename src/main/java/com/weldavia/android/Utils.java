package com.weldavia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens, the engine client and the VPN service.
 */
public class Utils {

	private static final Pattern DOMAIN_NAME = Pattern.compile(
			"([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

	/** first three octets of the /24 networks the tun interface may use */
	private static final String[] PRIVATE_NETWORKS = {"10.0.0", "172.16.0", "192.168.0", "10.1.10", "172.31.254"};

	public static String getTag(Class<?> cls) {
		return cls.getSimpleName();
	}

	public static void AngelaSleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The active network's type, subtype and extra info (the APN or the Wi-Fi name), for example
	 * "MOBILE LTE cmnet".
	 */
	public static String getActiveAPNFullTypeName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		StringBuilder name = new StringBuilder();
		if (info != null) {
			for (String part : new String[] {info.getTypeName(), info.getSubtypeName(), info.getExtraInfo()}) {
				if (part != null && part.length() > 0)
					name.append(name.length() > 0 ? " " : "").append(part);
			}
		}
		return name.length() > 0 ? name.toString() : context.getString(R.string.currentNetwork);
	}

	/** A host name such as taobao.com; the empty text passes too, as it clears a row. */
	public static boolean isValidDomainName(String name) {
		return name != null && (name.isEmpty() || (name.length() <= 253 && DOMAIN_NAME.matcher(name).matches()));
	}

	/** Decodes Base64 text; trailing NUL characters of a read buffer are not part of it. */
	public static byte[] base64decode(String text) {
		return Base64.decode(text.trim(), Base64.DEFAULT);
	}

	public static byte[] rc4decrypt(byte[] data, byte[] key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	/**
	 * An address for the tun interface in a private /24 that no local interface uses, or null
	 * when every candidate network is taken.
	 */
	public static String selectPrivateAddress() {
		for (String network : PRIVATE_NETWORKS) {
			if (!isNetworkInUse(network))
				return network + ".2";
		}
		return null;
	}

	public static String getPrivateAddressSubnet(String address) {
		return address.substring(0, address.lastIndexOf('.')) + ".0";
	}

	public static int getPrivateAddressPrefixLength(String address) {
		int bits = 0;
		for (String octet : AngelaDefine.VPN_INTERFACE_NETMASK.split("\\."))
			bits += Integer.bitCount(Integer.parseInt(octet));
		return bits;
	}

	public static String getPrivateAddressRouter(String address) {
		return address.substring(0, address.lastIndexOf('.')) + ".1";
	}

	private static boolean isNetworkInUse(String network) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if (addr instanceof Inet4Address && addr.getHostAddress().startsWith(network + "."))
						return true;
				}
			}
		} catch (SocketException e) {
			return false;
		}
		return false;
	}
}
