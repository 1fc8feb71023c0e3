package com.weldavia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the device gives the app in the tests: installed apps, the engine in the files dir, a clean start. */
final class Host {
	static final File STUBS = new File(System.getProperty("user.dir"), "stubs");

	private Host() {
	}

	static AngelaClient app() {
		return (AngelaClient) RuntimeEnvironment.getApplication();
	}

	/** The app's static caches outlive a test in the same sandbox; a new start has none. */
	static void freshStart() {
		AngelaClient.applications = null;
		AngelaClient.rootPrivilege = false;
		AngelaClient.dontaskRoot = 0;
		AngelaDefine.dataversion = 0;
		GoodDomain.itemInfos = null;
		BadUrl.itemInfos = null;
		BadHttpsDomain.itemInfos = null;
		BadWord.itemInfos = null;
	}

	static void installApp(String pkg, int uid, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.requestedPermissions = new String[] {android.Manifest.permission.INTERNET};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.uid = uid;
		info.applicationInfo.enabled = true;
		info.applicationInfo.nonLocalizedLabel = label;
		PackageManager pm = app().getPackageManager();
		shadowOf(pm).installPackage(info);
	}

	/** What ProxyService copies from the assets on a device. */
	static void installAppConfig() throws IOException {
		Files.copy(new File(System.getProperty("user.dir"), "src/main/assets/appcfg.txt").toPath(),
				new File(app().getFilesDir(), AngelaDefine.APP_CONFIG).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The appinfo row of uid as the database server holds it, or null. */
	static AngelaDefine.AngelaApp storedApp(int uid) throws Exception {
		Method query = AngelaClient.class.getDeclaredMethod("QueryDbAppInfoByUid0", AngelaDefine.AngelaApp.class, int.class);
		query.setAccessible(true);
		AngelaDefine.AngelaApp row = new AngelaDefine.AngelaApp();
		row.uid = 0;
		app().Connect();
		try {
			query.invoke(app(), row, uid);
		} finally {
			app().Close();
		}
		return row.uid == uid ? row : null;
	}

	/** Puts the engine stand-ins where the device holds the real engine. */
	static void installEngine(Context context) throws IOException {
		for (String name : new String[] {"angelasvr", "angela"}) {
			File target = new File(context.getFilesDir(), name);
			target.delete();
			Files.createSymbolicLink(target.toPath(), new File(STUBS, name).toPath());
		}
	}

	/** Stops an engine the app started, through the app's own calls. */
	static void stopEngine() {
		app().StopAngelaSvr(AngelaDefine.ANGELA_NET_MAGIC);
		app().StopAngela();
		waitForPort(AngelaDefine.SRVPORT, false);
		waitForPort(AngelaDefine.PORT_DEFAULT, false);
	}

	static boolean waitForPort(int port, boolean open) {
		for (int i = 0; i < 300; i++) {
			if (isOpen(port) == open)
				return true;
			Utils.AngelaSleep(100);
		}
		return false;
	}

	static boolean isOpen(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static View row(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.DomainListview);
		return list.getAdapter().getView(position, null, list);
	}

	/** On the word list: taps a row, types the word, picks its level (0, 5 or 49) and confirms. */
	static Dialog editWord(Activity words, int position, String word, int level) {
		row(words, position).findViewById(R.id.domainitemtext).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((TextView) dlg.findViewById(R.id.domainText)).setText(word);
		((RadioButton) dlg.findViewById(level == 0 ? R.id.rbtPure : level == 5 ? R.id.rbtBad : R.id.rbtEvil)).performClick();
		dlg.findViewById(R.id.btn_pos).performClick();
		return dlg;
	}

	static Intent nextStartedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
