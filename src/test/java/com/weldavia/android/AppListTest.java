/*
 * Drives the AppList activity under Robolectric against an AngelaSvr started on the app's files
 * dirs, with two installed apps, uids 10050 and 10051. Each test reaches rows through the list's
 * adapter, clicks their views and checks what the engine stored via Host.storedApp and what the
 * screen saved in default preferences. The last tests stop the server, or put a socket in its
 * place that closes every connection, and expect getApps to give null and the screen to finish.
 */
package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import engine.AngelaSvr;

/** The app list: rows from the engine and the per-app toggles, each saved through it. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	private AngelaSvr server;
	private AppList screen;
	private ListView list;

	@Before
	public void open() throws Exception {
		// Order matters: reset, app config, packages, then the server, all before the activity,
		// which loads its rows from the engine during setup.
		Host.freshStart();
		Host.installAppConfig();
		Host.installApp("com.example.reader", 10050, "Reader");
		Host.installApp("com.tencent.mobileqq", 10051, "QQ");
		server = AngelaSvr.start(Host.app().getFilesDir(), Host.app().getExternalFilesDir(null));
		screen = Robolectric.buildActivity(AppList.class).setup().get();
		list = (ListView) screen.findViewById(R.id.AppListview);
	}

	@After
	public void close() {
		server.stop();
	}

	/**
	 * Finds the adapter index by package name; an unlisted package fails the test with its name.
	 */
	private int position(String pkg) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AngelaDefine.AngelaApp app = (AngelaDefine.AngelaApp) list.getAdapter().getItem(i);
			if (pkg.equals(app.pkgname))
				return i;
		}
		throw new AssertionError(pkg + " not listed");
	}

	private View row(String pkg) {
		// A null convertView makes the adapter inflate a fresh row.
		return list.getAdapter().getView(position(pkg), null, list);
	}

	private static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void togglesAreStoredByTheEngine() throws Exception {
		View reader = row("com.example.reader");
		assertEquals("Reader", ((TextView) reader.findViewById(R.id.itemtext)).getText().toString());

		reader.findViewById(R.id.itemcheck_net).performClick();
		reader.findViewById(R.id.itemcheck_image).performClick();
		reader.findViewById(R.id.itemcheck_pkg).performClick();
		AngelaDefine.AngelaApp stored = Host.storedApp(10050);
		assertEquals(1, stored.disableWifi);
		assertEquals(1, stored.disableImage);
		assertEquals(1, stored.disablePkg);
		// The preference keyed by package name is 0x101 here and 0x102 once filterSetting becomes
		// 2, so its low byte follows filterSetting.
		assertEquals(0x101, PreferenceManager.getDefaultSharedPreferences(screen).getInt("com.example.reader", 0));

		// The filter box opens a dialog; only its positive button stores the checked radio choice,
		// here all-port, which the engine keeps as 2.
		reader.findViewById(R.id.itemcheck_filter).performClick();
		((RadioButton) dialogView(R.id.rbtFilterAllPort)).setChecked(true);
		dialogView(R.id.btn_pos).performClick();
		assertEquals(2, Host.storedApp(10050).filterSetting);
		assertEquals(0x102, PreferenceManager.getDefaultSharedPreferences(screen).getInt("com.example.reader", 0));
	}

	@Test
	public void theMarkerColoursOnlyItsOwnRow() throws Exception {
		int reader = position("com.example.reader");
		((AngelaDefine.AngelaApp) list.getAdapter().getItem(reader)).filterSetting = AngelaDefine.FilterSetting_FIXED_MASK | 2;
		View row = list.getAdapter().getView(reader, null, list);
		// A marked row draws its label in opaque red.
		assertEquals(0xFFFF0000, ((TextView) row.findViewById(R.id.itemtext)).getCurrentTextColor());

		// scrolling hands the row to an app without the marker
		row = list.getAdapter().getView(position("com.tencent.mobileqq"), row, list);
		// The red row is reused as convertView for QQ, so getView must reset the colour to black
		// or recycled rows would keep the marker.
		assertEquals(0xFF000000, ((TextView) row.findViewById(R.id.itemtext)).getCurrentTextColor());
	}

	@Test
	public void qqAndWeChatWarnBeforeTheFilterDialog() throws Exception {
		// QQ's package gets a warning dialog first; its positive button opens the filter-setting
		// dialog.
		row("com.tencent.mobileqq").findViewById(R.id.itemcheck_filter).performClick();
		assertEquals(screen.getString(R.string.warning), ((TextView) dialogView(R.id.txt_title)).getText().toString());
		dialogView(R.id.btn_pos).performClick();
		assertEquals(screen.getString(R.string.titleFilterSetting), ((TextView) dialogView(R.id.txt_title)).getText().toString());
		((RadioButton) dialogView(R.id.rbtFilterNone)).setChecked(true);
		dialogView(R.id.btn_pos).performClick();
		assertEquals(0, Host.storedApp(10051).filterSetting);
	}

	@Test
	public void changesAreRefusedWhileLocked() throws Exception {
		// Long.MAX_VALUE keeps the lock active for any current time.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putLong("LockTimeEnd", Long.MAX_VALUE).commit();
		CheckBox net = (CheckBox) row("com.example.reader").findViewById(R.id.itemcheck_net);
		net.performClick();
		assertTrue(net.isChecked());
		assertEquals(screen.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
		// Nothing reaches the engine while locked; the refusal shows as the locked toast.
		assertEquals(0, Host.storedApp(10050).disableWifi);

		// May be null when no dialog was shown; the filter click must open no new one.
		Dialog before = ShadowDialog.getLatestDialog();
		row("com.example.reader").findViewById(R.id.itemcheck_filter).performClick();
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void appsAreListedWithoutAnAppConfig() {
		new File(Host.app().getFilesDir(), AngelaDefine.APP_CONFIG).delete();
		// Clearing the static cache makes the activity fetch the apps again instead of reusing an
		// earlier array.
		AngelaClient.applications = null;
		assertFalse(Robolectric.buildActivity(AppList.class).setup().get().isFinishing());
	}

	@Test
	public void anEngineThatStopsAnsweringGivesNoList() throws Exception {
		// The port must be free before a plain socket can bind it.
		server.stop();
		Host.waitForPort(AngelaDefine.SRVPORT, false);
		try (ServerSocket engine = new ServerSocket(AngelaDefine.SRVPORT)) {
			// Accepts and closes each connection at once, so the client connects but never gets a
			// reply.
			Thread closing = new Thread(() -> {
				try {
					while (true)
						engine.accept().close();
				} catch (IOException e) {
					// the test is over
				}
			});
			closing.start();
			AngelaClient.applications = null;
			// getApps runs on its own thread with a 20 s bound, so a hanging read fails the test
			// rather than blocking it.
			FutureTask<AngelaDefine.AngelaApp[]> apps = new FutureTask<>(Host.app()::getApps);
			new Thread(apps).start();
			assertNull(apps.get(20, TimeUnit.SECONDS));
		}
	}

	@Test
	public void theListClosesWithoutTheEngine() {
		server.stop();
		Host.waitForPort(AngelaDefine.SRVPORT, false);
		AngelaClient.applications = null;
		// With nothing listening, the activity gives up on its list and finishes.
		assertTrue(Robolectric.buildActivity(AppList.class).setup().get().isFinishing());
	}
}
