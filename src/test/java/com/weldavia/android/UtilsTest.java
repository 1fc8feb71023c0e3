/*
 * Tests Utils helpers: domain name checks, base64 decoding of a NUL-padded buffer followed by RC4,
 * the choice of a private /24 not used by any local interface, and the network name shown when no
 * network is active.
 */
package com.weldavia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void domainNames() {
		// The empty string is accepted. Hyphens are allowed inside a label but not at its ends; a
		// scheme, a path, a space, an empty label or a single label such as localhost is refused.
		for (String good : new String[] {"taobao.com", "badbaddomain.com", "a-b.example.org", "x1.cn", ""})
			assertTrue(good, Utils.isValidDomainName(good));
		for (String bad : new String[] {"bad domain.com", "http://taobao.com", "taobao.com/x", "-a.com", "a-.com",
				"a..com", "localhost", ".com", "com."})
			assertFalse(bad, Utils.isValidDomainName(bad));
	}

	@Test
	public void base64OfANulPaddedBufferThenRc4() {
		// 12 base64 characters followed by NULs up to 1024 chars; base64decode must ignore the
		// padding and return 12 × 6 / 8 = 9 bytes.
		byte[] buffer = new byte[1024];
		byte[] text = "u/MW6NlArwrT".getBytes();
		System.arraycopy(text, 0, buffer, 0, text.length);
		byte[] cipher = Utils.base64decode(new String(buffer));
		assertArrayEquals(new byte[] {(byte) 0xbb, (byte) 0xf3, 0x16, (byte) 0xe8, (byte) 0xd9, 0x40, (byte) 0xaf,
				0x0a, (byte) 0xd3}, cipher);
		// Decrypting those bytes with the key must give the asserted plaintext.
		assertEquals("Plaintext", new String(Utils.rc4decrypt(cipher, "Key".getBytes())));
	}

	@Test
	public void tunAddressLiesInAnUnusedPrivateSlash24() throws Exception {
		String address = Utils.selectPrivateAddress();
		String network = address.substring(0, address.lastIndexOf('.') + 1);
		assertTrue(address, InetAddress.getByName(address).isSiteLocalAddress());
		assertEquals(network + "0", Utils.getPrivateAddressSubnet(address));
		assertEquals(network + "1", Utils.getPrivateAddressRouter(address));
		assertEquals(24, Utils.getPrivateAddressPrefixLength(address));
		// No IPv4 address on any local interface may share the chosen /24.
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(nif.getInetAddresses()))
				assertFalse(a instanceof Inet4Address && a.getHostAddress().startsWith(network));
	}

	@Test
	public void networkNameIsReadableWithoutANetwork() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		String name = Utils.getActiveAPNFullTypeName(context);
		// With the default network info the name must not contain "null"; with none, it is just
		// currentNetwork and isNetworkConnected is false.
		assertFalse(name.contains("null"));
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager)
				context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(context.getString(R.string.currentNetwork), Utils.getActiveAPNFullTypeName(context));
		assertFalse(Utils.isNetworkConnected(context));
	}
}
