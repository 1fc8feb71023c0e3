/*
 * Runs AngelaClient calls against an AngelaSvr started on the test's files dirs, after the app
 * config and engine files are installed. It covers getApps inserting newly installed packages and
 * reading stored rows back, the settings round trip through UpdateSysSetting and
 * QueryDbSysSetting, and the device requests: database save, restore and reinstall, then stopping
 * the server. A settings query answers 4, an update 2, and the boolean requests true.
 */
package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.AngelaSvr;

/** AngelaClient against the angelasvr stand-in: apps, settings and the other engine calls. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private AngelaClient client;
	private AngelaSvr server;

	@Before
	public void startServer() throws Exception {
		Host.freshStart();
		client = Host.app();
		Host.installAppConfig();
		Host.installEngine(client);
		server = AngelaSvr.start(client.getFilesDir(), client.getExternalFilesDir(null));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Null when absent, so a missing app fails the test at its first field access.
	 */
	private static AngelaDefine.AngelaApp find(AngelaDefine.AngelaApp[] apps, String pkg) {
		for (AngelaDefine.AngelaApp app : apps) {
			if (pkg.equals(app.pkgname))
				return app;
		}
		return null;
	}

	@Test
	public void getAppsInsertsNewAppsAndReadsStoredRowsBack() throws Exception {
		// The apostrophe checks that labels survive storage and reading back unchanged.
		Host.installApp("com.example.reader", 10050, "Bob's Reader");
		Host.installApp("com.tencent.mm", 10051, "WeChat");
		Host.installApp("com.example.mail", 10052, "Mail");

		AngelaDefine.AngelaApp reader = find(client.getApps(), "com.example.reader");
		// A newly inserted app starts with filterSetting 1.
		assertEquals(1, reader.filterSetting);
		assertEquals("Bob's Reader", Host.storedApp(10050).applabel);
		assertEquals("com.tencent.mm", Host.storedApp(10051).pkgname);

		reader.disableWifi = 1;
		reader.disableImage = 1;
		reader.filterSetting = 2;
		assertEquals(2, client.UpdateDbAppInfoById(reader));

		// Clearing the cache makes getApps read the rows from the engine instead of returning the
		// earlier array.
		AngelaClient.applications = null;
		AngelaDefine.AngelaApp[] apps = client.getApps();
		AngelaDefine.AngelaApp again = find(apps, "com.example.reader");
		assertEquals(1, again.disableWifi);
		assertEquals(1, again.disableImage);
		assertEquals(2, again.filterSetting);
		// Mail keeps 0, so the update changed the reader's row only.
		assertEquals(0, find(apps, "com.example.mail").disableWifi);
	}

	@Test
	public void settingsRoundTripAndStaleVersionIsRetried() {
		AngelaDefine.SysSetting fresh = new AngelaDefine.SysSetting();
		// A fresh database answers 4 with user admin, filtersetting 1 and useAppSetting 1.
		assertEquals(4, client.QueryDbSysSetting(fresh));
		assertEquals("admin", fresh.username);
		assertEquals(1, fresh.filtersetting);
		assertEquals(1, fresh.useAppSetting);

		AngelaDefine.SysSetting s = new AngelaDefine.SysSetting();
		s.username = "admin";
		// The apostrophe checks quoting of text fields.
		s.psw = "it's";
		s.netsetting = 3;
		s.imagesetting = 1;
		s.filtersetting = 2;
		s.pkgsetting = 4;
		s.usePsw = 1;
		s.useAppSetting = 0;
		s.useGoodDomain = 0;
		s.useUserBadUrl = 0;
		s.useSysBadUrl = 1;
		s.useUserBadWord = 0;
		s.useSysBadWord = 1;
		s.hideAppIcon = 1;
		s.uninstallProtect = 1;
		s.gateway = "gw.example";
		s.newappsetting = 3;
		s.useAdblock = 1;
		s.useMalware = 1;
		s.useBadHttpsDomain = 1;
		s.freeOptions = 72;
		// An arbitrary dataversion is set first; UpdateSysSetting must still return 2 and store
		// every field.
		AngelaDefine.dataversion = 12345;
		assertEquals(2, client.UpdateSysSetting(s));

		AngelaDefine.SysSetting r = new AngelaDefine.SysSetting();
		assertEquals(4, client.QueryDbSysSetting(r));
		// Each of the 21 fields must read back exactly, in join's order.
		assertEquals("admin|it's|3|1|2|4|1|0|0|0|1|0|1|1|1|gw.example|3|1|1|1|72", join(r));
	}

	private static String join(AngelaDefine.SysSetting s) {
		return s.username + "|" + s.psw + "|" + s.netsetting + "|" + s.imagesetting + "|" + s.filtersetting + "|"
				+ s.pkgsetting + "|" + s.usePsw + "|" + s.useAppSetting + "|" + s.useGoodDomain + "|" + s.useUserBadUrl
				+ "|" + s.useSysBadUrl + "|" + s.useUserBadWord + "|" + s.useSysBadWord + "|" + s.hideAppIcon + "|"
				+ s.uninstallProtect + "|" + s.gateway + "|" + s.newappsetting + "|" + s.useAdblock + "|" + s.useMalware
				+ "|" + s.useBadHttpsDomain + "|" + s.freeOptions;
	}

	@Test
	public void deviceRequestsSaveRestoreReinstallAndStop() {
		assertTrue(client.PackageManager("com.example.reader", 0));
		assertTrue(client.PackageManager("com.example.reader", 1));
		assertTrue(client.UninstallProtectEnable());
		assertTrue(client.UninstallProtectDisable());
		assertTrue(client.NotifySyssettingChanged(AngelaDefine.ClientReq_Info_SysSetting_Changed));
		assertTrue(client.ReapplyRules());
		assertFalse(client.IsOurBootImage());
		// ApplyAppFilterRuleByUid answers 1 for uid 10050.
		assertEquals(1, client.ApplyAppFilterRuleByUid(10050));

		AngelaDefine.SysSetting s = new AngelaDefine.SysSetting();
		client.QueryDbSysSetting(s);
		s.psw = "saved";
		assertEquals(2, client.UpdateSysSetting(s));
		// The saved database lands as angelasvr-db.mv.db in the external files dir.
		assertTrue(client.SaveAngelaDb());
		assertTrue(new File(client.getExternalFilesDir(null), "angelasvr-db.mv.db").exists());
		s.psw = "changed";
		assertEquals(2, client.UpdateSysSetting(s));
		// Restore brings back "saved" over the later "changed".
		assertTrue(client.RestoreAngelaDb());
		assertEquals(4, client.QueryDbSysSetting(s));
		assertEquals("saved", s.psw);

		// Reinstall resets the database, so the password reads back empty.
		assertTrue(client.ReinstallAngela());
		assertEquals(4, client.QueryDbSysSetting(s));
		assertEquals("", s.psw);

		// Stopping needs the magic value; after the port is freed getApps gives null.
		assertTrue(client.StopAngelaSvr(AngelaDefine.ANGELA_NET_MAGIC));
		assertTrue(Host.waitForPort(AngelaDefine.SRVPORT, false));
		assertNull(client.getApps());
	}
}
