/*
 * Checks the iptables commands applyFilterRules, checkFilterRules and cleanFilterRules issue,
 * using a shell script written as the app's bundled iptables that appends its arguments to
 * iptables.log. Each expected run starts with a version probe, a nat listing and a flush, then
 * RETURN rules for the app's own uid and the system, root and shell users, then each app's rules
 * in array order, then two global OUTPUT redirects for ports 80 and 8080. Their target ports
 * follow the image setting: 20158/20159 with images on, 20160/20161 with images off.
 */
package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** iptables rules built by AngelaClient and NetManager, run through the root shell stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {
	private AngelaClient client;
	private File log;
	private String own;

	/** the iptables the app ships in its files dir, here one that records its arguments */
	@Before
	public void installIptables() throws Exception {
		Host.freshStart();
		client = Host.app();
		log = new File(client.getFilesDir(), "iptables.log");
		File iptables = new File(client.getFilesDir(), "iptables");
		// The script prints a version line for --version, a chain header for -L, and the log
		// itself for --list, so a check sees every rule written so far.
		Files.write(iptables.toPath(), ("#!/bin/sh\necho \"$*\" >> " + log + "\n"
				+ "case \"$*\" in --version) echo iptables v1.4.21;; *-L*) echo Chain OUTPUT;; *--list*) cat " + log + ";; esac\n")
				.getBytes());
		// The app's own uid, expected in the first RETURN rule.
		own = String.valueOf(client.getPackageManager().getPackageInfo(client.getPackageName(), 0).applicationInfo.uid);
	}

	private static AngelaDefine.AngelaApp app(int uid, int filter, int image, int wifi) {
		AngelaDefine.AngelaApp app = new AngelaDefine.AngelaApp();
		app.uid = uid;
		app.filterSetting = filter;
		app.disableImage = image;
		app.disableWifi = wifi;
		return app;
	}

	private static AngelaDefine.SysSetting setting(int filter, int useApps, int image) {
		AngelaDefine.SysSetting s = new AngelaDefine.SysSetting();
		s.filtersetting = filter;
		s.useAppSetting = useApps;
		s.imagesetting = image;
		return s;
	}

	/**
	 * Formats one per-uid nat rule as the expected log line.
	 */
	private static String uid(Object uid, String rule) {
		return "-t nat -m owner --uid-owner " + uid + " -A OUTPUT -p tcp " + rule;
	}

	private List<String> expected(String... perApp) {
		// The three commands every run starts with.
		List<String> lines = new ArrayList<String>(Arrays.asList("--version", "-L -t nat -n", "-t nat -F"));
		for (String user : new String[] {own, "system", "root", "shell"})
			lines.add(uid(user, "-j RETURN"));
		lines.addAll(Arrays.asList(perApp));
		return lines;
	}

	@Test
	public void eachAppGetsItsRuleThenAllAppsAreHooked() throws Exception {
		assertTrue(client.getRootPrivilege());
		// 101 (filter 1, wifi off) gets DROP; 102 (filter 0) RETURN; 103 (filter 0, images off) 80
		// and 8080 to 20162/20163; 104 (filter 2, images off) 80 and 8080 to 20160/20161 plus all
		// tcp to 20160; 105 (filter 2) all tcp to 20160; 106 no rule; null is skipped.
		AngelaDefine.AngelaApp[] apps = {app(101, 1, 0, 1), app(102, 0, 0, 0), app(103, 0, 1, 0), app(104, 2, 1, 0),
				app(105, 2, 0, 0), app(106, 1, 0, 0), null};
		assertTrue(client.applyFilterRules(setting(1, 1, 0), apps));
		assertEquals(expected(uid(101, "-j DROP"), uid(102, "-j RETURN"),
				uid(103, "--dport 80 -j REDIRECT --to-ports 20162"), uid(103, "--dport 8080 -j REDIRECT --to-ports 20163"),
				uid(104, "--dport 80 -j REDIRECT --to-ports 20160"), uid(104, "--dport 8080 -j REDIRECT --to-ports 20161"),
				uid(104, "-j REDIRECT --to-ports 20160"), uid(105, "-j REDIRECT --to-ports 20160"),
				"-t nat -A OUTPUT -p tcp --dport 80 -j REDIRECT --to-ports 20158",
				"-t nat -A OUTPUT -p tcp --dport 8080 -j REDIRECT --to-ports 20159"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void aBundledIptablesThatFailsIsNotUsed() throws Exception {
		// A script that exits 1 stops the run after the version probe and the listing, and the
		// call returns false.
		Files.write(new File(client.getFilesDir(), "iptables").toPath(), ("#!/bin/sh\necho \"$*\" >> " + log + "\nexit 1\n").getBytes());
		assertFalse(client.applyFilterRules(setting(1, 1, 0), new AngelaDefine.AngelaApp[] {app(101, 1, 0, 1)}));
		assertEquals(Arrays.asList("--version", "-L -t nat -n"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void imagesOffGloballyUseTheNoImagePorts() throws Exception {
		// With images off globally, 104 gets only its all-port rule to 20160, 105 goes to 20158,
		// and the globals move to 20160/20161.
		assertTrue(client.applyFilterRules(setting(1, 1, 1), new AngelaDefine.AngelaApp[] {app(104, 2, 1, 0), app(105, 2, 0, 0)}));
		assertEquals(expected(uid(104, "-j REDIRECT --to-ports 20160"), uid(105, "-j REDIRECT --to-ports 20158"),
				"-t nat -A OUTPUT -p tcp --dport 80 -j REDIRECT --to-ports 20160",
				"-t nat -A OUTPUT -p tcp --dport 8080 -j REDIRECT --to-ports 20161"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void noPerAppRulesWithoutAppSettingNoneWithTheFilterOffThenCheckAndClean() throws Exception {
		AngelaDefine.AngelaApp[] apps = {app(101, 1, 0, 1)};
		// With the filter off nothing is run, not even the probe, yet the call returns true.
		assertTrue(client.applyFilterRules(setting(0, 1, 0), apps));
		assertFalse(log.exists());
		// Without the per-app setting only the common prefix and the globals are written.
		assertTrue(client.applyFilterRules(setting(1, 0, 0), apps));
		assertEquals(expected("-t nat -A OUTPUT -p tcp --dport 80 -j REDIRECT --to-ports 20158",
				"-t nat -A OUTPUT -p tcp --dport 8080 -j REDIRECT --to-ports 20159"), Files.readAllLines(log.toPath()));
		// The log holds the image-on ports 20158/20159, so the check passes with imagesetting 0
		// and fails with 1.
		AngelaClient.sysSetting.imagesetting = 0;
		assertTrue(client.checkFilterRules());
		AngelaClient.sysSetting.imagesetting = 1;
		assertFalse(client.checkFilterRules());
		// Cleaning ends with a nat flush.
		assertTrue(client.cleanFilterRules());
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals("-t nat -F", lines.get(lines.size() - 1));
	}
}
