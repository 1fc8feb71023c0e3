/*
 * Checks AngelaClient work done with no server started: the config.bin text SaveConfig writes from
 * sysSetting and redirectUrl, read back as GBK; the enabled states of the SplashScreen launcher
 * component and the Starer receiver; the lock check driven by LockTimeEnd; and the diagnostics
 * report written to the external files dir.
 */
package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** config.bin, the icon and boot switches, the lock and the diagnostics report. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private AngelaClient client;

	@Before
	public void freshStart() {
		Host.freshStart();
		client = Host.app();
	}

	private String config() throws Exception {
		// config.bin is decoded as GBK to match how it is written.
		return new String(Files.readAllBytes(new File(client.getFilesDir(), "config.bin").toPath()), "GBK");
	}

	@Test
	public void configFollowsTheSettingsAndKeepsTheRedirectUrl() throws Exception {
		AngelaDefine.SysSetting s = AngelaClient.sysSetting;
		s.filtersetting = 1;
		s.useGoodDomain = 1;
		s.freeOptions = 2 | 8 | 64;
		s.useSysBadWord = 1;
		s.useUserBadUrl = 1;
		s.useMalware = 1;
		s.imagesetting = 1;
		s.gateway = "10.9.8.7";
		AngelaClient.redirectUrl = "http://safe.example/";
		client.SaveConfig();
		// The whole file is compared, so any change to key order, CRLF line ends or a value breaks
		// it; gateway and the redirect URL are copied as given.
		assertEquals("FilterBadWord:1\r\nFilterVideoAd:0\r\nGoodDomain:1\r\nBadHttpsDomain:0\r\nBlockWeiXinVideo:1\r\n"
				+ "BlockWeiXinTools:0\r\nBlockQQWeb:1\r\nDefaultBadWords:1\r\nUserBadWords:0\r\nUserUrlRules:1\r\n"
				+ "DefaultUrlRules:0\r\nDefaultUrlRules:0\r\nFilterVirus:1\r\nNoImage:1\r\ngateway:10.9.8.7\r\n"
				+ "LogInMemory:1\r\nfirsttimerun:0\r\nRedirectUrl:http://safe.example/\r\n", config());

		// With filtersetting 0, UserUrlRules drops to 0 although useUserBadUrl stays 1, and the
		// URL is written under RedirectUrl_Unused.
		s.filtersetting = 0;
		s.freeOptions = 0;
		client.SaveConfig();
		assertTrue(config().contains("UserUrlRules:0\r\n"));
		assertTrue(config().endsWith("RedirectUrl_Unused:http://safe.example/\r\n"));
		AngelaClient.redirectUrl = null;
		// loadRedirectUrl restores the URL after it was cleared, so turning the filter off does
		// not lose it.
		client.loadRedirectUrl();
		assertEquals("http://safe.example/", AngelaClient.redirectUrl);
	}

	@Test
	public void launcherIconAndBootStartSwitchByName() throws Exception {
		PackageManager pm = client.getPackageManager();
		ComponentName splash = new ComponentName(client, "com.weldavia.android.SplashScreen");
		ComponentName starer = new ComponentName(client, Starer.class);
		// HideIcon disables the SplashScreen component, found by its class name.
		AngelaClient.HideIcon(client);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));
		assertFalse(client.checkSplashScreenHideOption(client));
		// With the .hide file present the check returns true and the launcher component is back in
		// its default state.
		new File(client.getFilesDir(), ".hide").createNewFile();
		assertTrue(client.checkSplashScreenHideOption(client));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(splash));
		AngelaClient.HideIcon(client);
		AngelaClient.ShowIcon(client);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(splash));

		// Disabled first so EnableStart has a state to change; it sets Starer back to default.
		pm.setComponentEnabledSetting(starer, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		AngelaClient.EnableStart(client);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(starer));
	}

	@Test
	public void lockHoldsWithoutTheVendorServer() {
		// No LockTimeEnd preference means unlocked, and a null password then passes.
		assertFalse(client.checkIfLocked(client));
		assertTrue(client.checkRc4Psw(client, null));
		long later = System.currentTimeMillis() + 3600000;
		// Lock end one hour ahead: 3600000 ms.
		PreferenceManager.getDefaultSharedPreferences(client).edit().putLong("LockTimeEnd", later).commit();
		assertTrue(client.checkIfLocked(client));
		// With uninstall protection and a lock end in the app config prefs, a wrong password is
		// refused without contacting any server.
		client.getSharedPreferences(AngelaClient.PREFS_NAME_ANGELA_APP_CFG, Context.MODE_PRIVATE).edit()
				.putBoolean("UninstallProtect", true).putLong("LockTimeEnd", later).commit();
		assertFalse(client.checkRc4Psw(client, "guess"));
	}

	@Test
	public void reportListsTheFilesDir() throws Exception {
		new File(client.getFilesDir(), "appcfg.txt").createNewFile();
		// The report lists each file name of the files dir, ending in CRLF.
		assertTrue(client.SaveSystemStateIntoExternalPath());
		String report = new String(Files.readAllBytes(new File(client.getExternalFilesDir(null), "report.txt").toPath()));
		assertTrue(report, report.contains("appcfg.txt\r\n"));
	}
}
