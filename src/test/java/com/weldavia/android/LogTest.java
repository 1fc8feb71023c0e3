/*
 * Starts the angela engine from the files dir before each test, waits until its port accepts
 * connections, and saves two words with levels 49 and 5 through the BadWord screen. The tests then
 * score texts with checkContentByUdpServer and read the outcome on the log screen and the widget.
 * logScreen polls LogView until its text is set. The HomeScreen shadow captures the views the
 * widget sends. After each test the engine is stopped; two tests stop it first and put a bare
 * ServerSocket on the proxy port.
 */
package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** angela's side: the content score, the log screen, the widget's count and the stop command. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogTest.HomeScreen.class)
public class LogTest {
	private AngelaClient client;

	/** the home screen that shows the widget: keeps the views the app sends it */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Written by whichever thread sends the widget update and polled from the test thread, so
		 * volatile makes the write visible there.
		 */
		static volatile RemoteViews shown;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			shown = views;
		}
	}

	@Before
	public void startAngela() throws Exception {
		Host.freshStart();
		client = Host.app();
		Host.installEngine(client);
		// ExecuteAngela can return before the engine listens, so the port is polled open for up to
		// 300 × 100 ms.
		client.ExecuteAngela();
		assertTrue(Host.waitForPort(AngelaDefine.PORT_DEFAULT, true));
		BadWord words = Robolectric.buildActivity(BadWord.class).setup().get();
		// These two words give the scores below: 49 for the first, 5 for the second.
		Host.editWord(words, 0, "赌博", 49);
		Host.editWord(words, 1, "广告", 5);
	}

	@After
	public void stopAngela() {
		Host.stopEngine();
	}

	/** the log screen's text once its exchanges with angela are done */
	private String logScreen() {
		LogView log = Robolectric.buildActivity(LogView.class).setup().get();
		TextView text = (TextView) log.findViewById(R.id.txt_log);
		// Up to 300 rounds of 100 ms (30 s); the main looper is idled each round so results posted
		// to the main thread reach the TextView.
		for (int i = 0; i < 300 && text.getText().length() == 0; i++) {
			Utils.AngelaSleep(100);
			ShadowLooper.idleMainLooper();
		}
		return text.getText().toString();
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-N" by default, so this counts live timers,
		// letting the widget test see whether updates pile them up.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void textsAreScoredByTheWordsAndFlaggedOnesLogged() {
		assertEquals(49, client.checkContentByUdpServer("这是赌博网站"));
		// Scores add up: a text holding both words scores 49 + 5 = 54, and one holding neither
		// scores 0.
		assertEquals(54, client.checkContentByUdpServer("赌博和广告"));
		assertEquals(5, client.checkContentByUdpServer("广告很多"));
		assertEquals(0, client.checkContentByUdpServer("今天的新闻"));

		String log = logScreen();
		assertTrue(log, log.contains("这是赌博网站") && log.contains("赌博和广告") && log.contains("广告很多"));
		// Only texts scoring above 0 are logged, so three entries appear and GetLogNumber reports
		// "3".
		assertFalse(log, log.contains("今天的新闻"));
		assertEquals("3", LogView.GetLogNumber(client));
	}

	@Test
	public void widgetShowsTheCountEveryMinuteAndStartsTheService() {
		client.checkContentByUdpServer("这是赌博网站");
		HomeScreen.shown = null;
		long timers = timerThreads();
		// the system sends an update on add and then periodically: each replaces the timer
		for (int update = 0; update < 2; update++) {
			client.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.setClass(client, DesktopWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
			ShadowLooper.idleMainLooper();
		}
		// The first widget update may take up to 900 × 100 ms (90 s).
		for (int i = 0; i < 900 && HomeScreen.shown == null; i++)
			Utils.AngelaSleep(100);
		// apply inflates the captured RemoteViews into a real view, whose root is a TextView
		// ending with the blocked count, 1 after one flagged text.
		TextView widget = (TextView) HomeScreen.shown.apply(client, new FrameLayout(client));
		String text = widget.getText().toString();
		assertTrue(text, text.endsWith(" : " + client.getString(R.string.blocked) + " 1 " + client.getString(R.string.messages)));
		assertEquals(ProxyService.class.getName(), Host.nextStartedService().getComponent().getClassName());
		assertTrue(timerThreads() <= timers + 1);
	}

	@Test
	public void stoppedAngelaShowsTheAccessError() {
		assertTrue(client.StopAngela());
		// The port must be closed before the log screen opens, so that its request fails and shows
		// accessServiceError.
		assertTrue(Host.waitForPort(AngelaDefine.PORT_DEFAULT, false));
		assertEquals(client.getString(R.string.accessServiceError), logScreen());
	}

	@Test
	public void aProxyThatDoesNotAnswerLeavesTheScreenFree() throws Exception {
		// The engine is stopped to free the port; a ServerSocket that never accepts leaves the
		// connection in its backlog, and setup must still return within 2 s.
		Host.stopEngine();
		// connections wait in the backlog and get no answer
		try (ServerSocket proxy = new ServerSocket(AngelaDefine.PORT_DEFAULT)) {
			long start = System.currentTimeMillis();
			Robolectric.buildActivity(LogView.class).setup();
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
	}

	@Test
	public void notFoundShowsTheProxyHintForTheNetwork() throws Exception {
		Host.stopEngine();
		try (ServerSocket proxy = new ServerSocket(AngelaDefine.PORT_DEFAULT)) {
			Thread answer = new Thread(new Runnable() {
				public void run() {
					try (Socket s = proxy.accept(); OutputStream out = s.getOutputStream()) {
						// Reads the request up to its blank line before answering 404, so the
						// reply follows a complete request.
						new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).lines()
								.filter(String::isEmpty).findFirst();
						out.write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			answer.start();
			// For a 404 the screen shows incorrectSetting, the active network's name, then
			// theProxy, concatenated.
			String hint = client.getString(R.string.incorrectSetting) + Utils.getActiveAPNFullTypeName(client)
					+ client.getString(R.string.theProxy);
			assertEquals(hint, logScreen());
		}
	}
}
