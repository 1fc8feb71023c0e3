/*
 * Checks the guide screens under Robolectric. For each row of GUIDES, a new GuideViewActivity is
 * built with the manufacturer and set extras, and its pager and dot row are compared with the row:
 * page count, dot count, the page first shown, and which dot uses page_now. The test then searches
 * the pages around page 0 for the expected first-page text, moves to the last page, and returns. A
 * second test opens GuideRoot, checks the URL its WebView last loaded, and checks that Back
 * finishes it.
 */
package com.weldavia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The proxy setting guides: pages per manufacturer and network, dots that follow the page. */
@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest {

	/** manufacturer, set, pages, first page shown, text of page 1 */
	private static final Object[][] GUIDES = {
		{"Xiaomi", "apn", 4, 1, "小米 移动网络 第1步"}, {"samsung", "apn", 5, 3, "三星 移动网络 第1步"},
		{"Meizu", "apn", 4, 0, "魅族 移动网络 第1步"}, {"vivo", "apn", 6, 2, "vivo 移动网络 第1步"},
		{"TCL", "apn", 5, 3, "TCL/酷派 移动网络 第1步"}, {"YuLong", "apn", 5, 3, "TCL/酷派 移动网络 第1步"},
		{"OPPO", "apn", 5, 2, "OPPO 移动网络 第1步"}, {"HUAWEI", "apn", 6, 1, "华为 第1步"},
		{"xiaomi", "wifi", 4, 0, "小米 WLAN 第1步"}, {"samsung", "wifi", 5, 1, "三星 WLAN 第1步"},
		{"vivo", "wifi", 5, 1, "vivo WLAN 第1步"}, {"meizu", "wifi", 3, 0, "魅族 WLAN 第1步"},
		{"oppo", "wifi", 5, 1, "OPPO WLAN 第1步"}, {"huawei", "wifi", 3, 1, "华为 第1步"},
	};

	/**
	 * Gives the drawable resource id that the i-th dot's background was created from, so a dot can
	 * be compared by id with R.drawable.page or R.drawable.page_now.
	 */
	private static int dot(ViewGroup dots, int i) {
		return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
	}

	@Test
	public void eachManufacturerAndNetworkGetsItsPages() {
		// A fresh activity per row keeps no state between guides; the rows mix letter case
		// ("Xiaomi" and "xiaomi"), and TCL and YuLong expect the same first-page text.
		for (Object[] g : GUIDES) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideViewActivity.class)
					.putExtra("manufacturer", (String) g[0]).putExtra("set", (String) g[1]);
			GuideViewActivity guide = Robolectric.buildActivity(GuideViewActivity.class, intent).setup().get();
			ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
			ViewGroup dots = (ViewGroup) guide.findViewById(R.id.viewGroup);
			String name = g[0] + " " + g[1];
			// g[2] is an Object, so the Object overload of assertEquals is chosen and the count is
			// autoboxed to Integer for an equals comparison.
			assertEquals(name, g[2], pages.getAdapter().getCount());
			assertEquals(name, g[2], dots.getChildCount());
			assertEquals(name, g[3], pages.getCurrentItem());
			// For the samsung apn row, g[3] is 3, so dot 3 of 5 must be page_now and dots 0, 1, 2
			// and 4 must be page.
			for (int i = 0; i < dots.getChildCount(); i++)
				assertEquals(name + " dot " + i, i == (Integer) g[3] ? R.drawable.page_now : R.drawable.page, dot(dots, i));

			// The pager holds only the pages built around the current one, so the test goes to
			// page 0 and joins the text of every child with ';'.
			pages.setCurrentItem(0);
			String shown = "";
			for (int i = 0; i < pages.getChildCount(); i++)
				shown += ((TextView) pages.getChildAt(i)).getText() + ";";
			// Appending ';' to g[4] makes the match cover a whole page text rather than the start
			// of a longer one.
			assertTrue(name + ": " + shown, shown.contains(g[4] + ";"));
			pages.setCurrentItem(pages.getAdapter().getCount() - 1);
			// Moving to the last page must light the last dot, which shows the dots follow the
			// page.
			assertEquals(R.drawable.page_now, dot(dots, dots.getChildCount() - 1));
			// The return handler is called with no view and must finish the screen.
			guide.onReturn(null);
			assertTrue(guide.isFinishing());
		}
	}

	@Test
	public void rootGuideShowsItsWebPage() {
		GuideRoot root = Robolectric.buildActivity(GuideRoot.class).setup().get();
		assertEquals("http://www.guide-site.example/guideroot.php",
				shadowOf((android.webkit.WebView) root.findViewById(R.id.webview)).getLastLoadedUrl());
		// Back before any link is followed leaves the screen
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A full down/up pair is sent, as a real key press would send it, before the finishing
		// check.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(root.isFinishing());
	}
}
