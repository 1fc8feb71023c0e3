/*
 * Tests ProxyService and FloatViewService with the engine files linked into the files dir and the
 * static caches cleared before each test; any engine started is stopped afterward. One test runs a
 * start command and checks the foreground notification, the engine processes, the settings read
 * back and config.bin. Another drags and taps the floating button. The last writes the three user
 * lists and queries them through the IMainService binder.
 */
package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.weldavia.IMainService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The filter service: engine start, settings, config.bin, the menu broadcast and the binder for other apps. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
	private AngelaClient client;

	@Before
	public void freshStart() throws Exception {
		Host.freshStart();
		client = Host.app();
		Host.installEngine(client);
	}

	@After
	public void stopEngine() {
		Host.stopEngine();
	}

	private File file(String name) {
		return new File(client.getFilesDir(), name);
	}

	@Test
	public void startsTheEngineLoadsTheSettingsAndWritesConfig() throws Exception {
		// startCommand runs onStartCommand, which must put the service in the foreground with a
		// notification and copy the app config into the files dir.
		ProxyService svc = Robolectric.buildService(ProxyService.class).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(svc).getLastForegroundNotification());
		assertTrue(file(AngelaDefine.APP_CONFIG).exists());

		// applications is filled asynchronously once the engine answers; the test waits up to 600
		// × 100 ms (60 s).
		for (int i = 0; i < 600 && AngelaClient.applications == null; i++)
			Utils.AngelaSleep(100);
		assertNotNull(AngelaClient.applications);
		assertTrue(AngelaClient.isProcessExist("/angelasvr"));
		assertTrue(client.isAngelaProcessExist());
		assertEquals("admin", AngelaClient.sysSetting.username);
		// config.bin is read as GBK; it must begin with the FilterBadWord line and contain the
		// UserUrlRules line, both set to 1.
		String config = new String(Files.readAllBytes(file(AngelaDefine.CONFIG_FILE_NAME).toPath()), "GBK");
		assertTrue(config, config.startsWith("FilterBadWord:1\r\n"));
		assertTrue(config, config.contains("UserUrlRules:1\r\n"));
		// This controller never gets a destroy call, so onDestroy is invoked directly.
		svc.onDestroy();
	}

	@Test
	public void floatingButtonTapOpensTheMenuAndDragMovesIt() {
		Robolectric.buildService(ProxyService.class).create();
		Robolectric.buildService(FloatViewService.class).create();
		WindowManager wm = (WindowManager) client.getSystemService(Context.WINDOW_SERVICE);
		// The floating window that FloatViewService adds is the first view held by the window
		// manager shadow.
		View layout = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
		View button = layout.findViewById(R.id.alert_window_imagebtn);

		long t = SystemClock.uptimeMillis();
		// A drag from (10, 10) to (300, 400) puts the window at the touch point minus half the
		// button size minus 24; a 48-pixel-wide button would give x = 300 − 24 − 24 = 252.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 400, 0));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getLayoutParams();
		assertEquals(300 - button.getMeasuredWidth() / 2 - 24, params.x);
		assertEquals(400 - button.getMeasuredHeight() / 2 - 24, params.y);
		// the window type that API 26 and later let apps add
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

		// The click's effect is posted, so the main looper is idled before the started activity is
		// read.
		button.performClick();
		ShadowLooper.idleMainLooper();
		Intent menu = Host.nextStartedActivity();
		assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
	}

	@Test
	public void otherAppsAskTheUsersListsThroughTheBinder() throws Exception {
		// The lists are written before the service is created; the word file is GBK, as BadWord
		// writes it.
		Files.write(file("gooddomain.txt").toPath(), "taobao.com\r\n".getBytes());
		Files.write(file("userurlrules.txt").toPath(), "casino\r\n".getBytes());
		Files.write(file("userbadwords.txt").toPath(), "赌博-49\r\n广告\r\n新闻-0\r\n".getBytes("GBK"));
		ProxyService svc = Robolectric.buildService(ProxyService.class).create().get();
		// onBind is given the interface's action; asInterface on an in-process binder yields the
		// service's own implementation.
		IMainService service = IMainService.Stub.asInterface(svc.onBind(new Intent("android.weldavia.IMainService")));

		// taobao.com is on the good list, so the URL is allowed (1) even though its path holds the
		// URL rule word.
		assertEquals(1, service.isUrlAllowed("http://www.taobao.com/casino.html"));
		// The host holds the URL rule word and is not on the good list, so it is blocked (0); a
		// URL matching neither list gives 1.
		assertEquals(0, service.isUrlAllowed("http://casino.example/"));
		assertEquals(1, service.isUrlAllowed("http://news.example/"));
		// Words are joined with commas in file order; the level-0 word is left out, while the
		// level-49 and level-5 words are returned.
		assertEquals("赌博,广告", service.getCustomBadwords("com.example.reader"));
	}
}
