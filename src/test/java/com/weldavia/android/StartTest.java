/*
 * Starts the app as a launcher would and checks what each start opens. launch resolves the single
 * MAIN/LAUNCHER entry of the package and builds MainActivity with that intent. The first launch
 * must show Guide01 and start both services, and the second must show the menu. The test with the
 * welcome guide off checks that every menu row opens its screen. Further tests check that the
 * guide branches to GuideRoot or through GuideProxy to the menu, and that a boot broadcast starts
 * ProxyService. Static caches are cleared before each test.
 */
package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: launcher entry, first-launch guide, the services it starts, boot start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void freshStart() {
		Host.freshStart();
	}

	/** what the launcher does: resolve the MAIN/LAUNCHER entry and open it */
	static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The entry must be the only one, and it must be an alias whose targetActivity is
		// MainActivity.
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, entries.size());
		assertEquals("com.weldavia.android.MainActivity", entries.get(0).activityInfo.targetActivity);
		// The component is the alias name, as the launcher would send it, while the activity built
		// is MainActivity itself.
		main.setComponent(new ComponentName("com.weldavia.android", entries.get(0).activityInfo.name));
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	@Test
	public void firstLaunchShowsTheGuideOnceAndStartsTheServices() {
		Activity first = launch();
		// On first launch MainActivity finishes at once, opens Guide01, and starts ProxyService,
		// then FloatViewService, in that order.
		assertTrue(first.isFinishing());
		assertEquals(Guide01.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
		assertEquals(ProxyService.class.getName(), Host.nextStartedService().getComponent().getClassName());
		assertEquals(FloatViewService.class.getName(), Host.nextStartedService().getComponent().getClassName());

		// The first launch must have stored that the welcome was shown, so the second stays open
		// on the menu with the qishiwangdun title and opens nothing.
		Activity next = launch();
		assertFalse(next.isFinishing());
		assertNull(Host.nextStartedActivity());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qishiwangdun),
				((TextView) next.findViewById(R.id.Titletext)).getText().toString());
	}

	@Test
	public void eachEntryOpensItsScreen() {
		// With the welcome off and the floating button hidden, only ProxyService is started.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(AngelaDefine.PREFS_SHOW_WELCOME, false).putBoolean(AngelaDefine.PREFS_HIDE_FLOAT_BUTTON, true).commit();
		ListView list = (ListView) launch().findViewById(R.id.MainListview);
		assertEquals(ProxyService.class.getName(), Host.nextStartedService().getComponent().getClassName());
		assertNull(Host.nextStartedService());

		// The eight rows open these screens in order; rows 6 and 7 both open GuideViewActivity,
		// with set "wifi" and "apn" respectively.
		String[] screens = {"AppList", "GoodDomain", "BadUrl", "BadHttpsDomain", "BadWord", "LogView",
				"GuideViewActivity", "GuideViewActivity"};
		assertEquals(screens.length, list.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			Intent opened = Host.nextStartedActivity();
			assertEquals("com.weldavia.android." + screens[i], opened.getComponent().getClassName());
			if (i >= 6)
				assertEquals(i == 6 ? "wifi" : "apn", opened.getStringExtra("set"));
		}
	}

	@Test
	public void guideLeadsToRootPageOrThroughProxyStepsToTheMenu() {
		Guide01 guide = Robolectric.buildActivity(Guide01.class).setup().get();
		// With the default choice, the next step opens GuideProxy.
		guide.nextStep01(null);
		assertEquals(GuideProxy.class.getName(), Host.nextStartedActivity().getComponent().getClassName());

		guide = Robolectric.buildActivity(Guide01.class).setup().get();
		((RadioButton) guide.findViewById(R.id.rbtRoot)).performClick();
		guide.nextStep01(null);
		assertEquals(GuideRoot.class.getName(), Host.nextStartedActivity().getComponent().getClassName());

		GuideProxy proxy = Robolectric.buildActivity(GuideProxy.class).setup().get();
		// Finishing the proxy guide closes it and opens the menu.
		proxy.onFinished(null);
		assertTrue(proxy.isFinishing());
		assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheFilterService() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast reaches the boot receiver only once the main looper runs, and the receiver
		// must start ProxyService.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(ProxyService.class.getName(), Host.nextStartedService().getComponent().getClassName());
	}
}
