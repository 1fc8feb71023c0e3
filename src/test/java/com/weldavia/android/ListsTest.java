/*
 * Drives the GoodDomain, BadUrl, BadHttpsDomain and BadWord screens through their ListView rows.
 * edit taps a row's text, fills the dialog and confirms, and file reads the saved list back from
 * the files dir in the given charset. A @Before clears the app's static caches, so each screen
 * loads its list from its file only. The saved files must hold one entry per CRLF-ended line, in
 * row order. Refused input must leave the dialog showing and the file unchanged.
 */
package com.weldavia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's lists: rows are added, edited and deleted, and each change is written at once. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * Holds the screen opened last; row, edit and file all read through it, so open must run first
	 * in each test.
	 */
	private Activity screen;

	@Before
	public void freshStart() {
		Host.freshStart();
	}

	private <T extends Activity> T open(Class<T> cls) {
		// setup runs create, start and resume, so any dialog the screen shows on first use is
		// already up when open returns.
		T activity = Robolectric.buildActivity(cls).setup().get();
		screen = activity;
		return activity;
	}

	private View row(int position) {
		return Host.row(screen, position);
	}

	/** taps a row's text, types into the dialog and confirms; returns the dialog */
	private Dialog edit(int position, String text) {
		row(position).findViewById(R.id.domainitemtext).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((TextView) dlg.findViewById(R.id.domainText)).setText(text);
		dlg.findViewById(R.id.btn_pos).performClick();
		return dlg;
	}

	/**
	 * The charset is a parameter because BadWord keeps one copy in GBK and one in UTF-8.
	 */
	private String file(String name, String charset) throws Exception {
		return new String(Files.readAllBytes(new File(screen.getFilesDir(), name).toPath()), Charset.forName(charset));
	}

	@Test
	public void goodDomainsAreCheckedAndSaved() throws Exception {
		open(GoodDomain.class);
		// On first open, GoodDomain shows the edit help; its negative button stores
		// DontHintTableEditHelp = 1.
		assertEquals(screen.getString(R.string.addNewDomain),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(screen).getInt("DontHintTableEditHelp", 0));

		// Editing the row just past the last entry appends, so two edits on an empty list leave a
		// two-line file.
		edit(0, "taobao.com");
		edit(1, "example.org");
		assertEquals("taobao.com\r\nexample.org\r\n", file("gooddomain.txt", "UTF-8"));

		// A text with a scheme, a space and a slash is refused: the dialog stays showing and the
		// toast reads illegalDomainName.
		Dialog refused = edit(2, "http://bad domain/");
		assertTrue(refused.isShowing());
		assertEquals(screen.getString(R.string.illegalDomainName), ShadowToast.getTextOfLatestToast());

		row(0).findViewById(R.id.btDomainDelete).performClick();
		// Deleting row 0 rewrites the file at once, and loadRules then returns example.org as the
		// first rule.
		assertEquals("example.org\r\n", file("gooddomain.txt", "UTF-8"));
		assertEquals("example.org", GoodDomain.loadRules(0, screen.getFilesDir())[0].text);
	}

	@Test
	public void urlRulesTakeAnyTextAndKeepTheLock() throws Exception {
		open(BadUrl.class);
		edit(0, "casino");
		edit(1, "example.com/ads");
		assertEquals("casino\r\nexample.com/ads\r\n", file("userurlrules.txt", "UTF-8"));

		// LockTimeEnd at Long.MAX_VALUE lies beyond any clock value, so the delete is refused with
		// the locked toast and the file keeps both lines.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putLong("LockTimeEnd", Long.MAX_VALUE).commit();
		row(0).findViewById(R.id.btDomainDelete).performClick();
		assertEquals(screen.getString(R.string.locked), ShadowToast.getTextOfLatestToast());
		assertEquals("casino\r\nexample.com/ads\r\n", file("userurlrules.txt", "UTF-8"));
	}

	@Test
	public void httpsDomainsLoadWithoutTheirBars() throws Exception {
		// The file is written with leading bars before the screen opens; the rows show the names
		// without them, and saving drops them.
		Files.write(new File(Host.app().getFilesDir(), "badhttpsdomain.txt").toPath(), "||a.example\r\n|b.example\r\n".getBytes());
		open(BadHttpsDomain.class);
		assertEquals("a.example", ((TextView) row(0).findViewById(R.id.domainitemtext)).getText().toString());
		edit(2, "c.example");
		assertEquals("a.example\r\nb.example\r\nc.example\r\n", file("badhttpsdomain.txt", "UTF-8"));
		// Row 0 holds a valid entry, but a text with spaces is refused, so the file still holds
		// three lines.
		edit(0, "not a domain");
		assertEquals("a.example\r\nb.example\r\nc.example\r\n", file("badhttpsdomain.txt", "UTF-8"));
	}

	@Test
	public void wordsAreSavedWithTheirLevelsInBothFiles() throws Exception {
		open(BadWord.class);
		// Levels map to lines as: 49 gives "word-49", 5 gives the bare word, 0 gives "word-0"; the
		// expected text below follows from these three edits.
		Host.editWord(screen, 0, "赌博", 49);
		Host.editWord(screen, 1, "广告", 5);
		Host.editWord(screen, 2, "新闻", 0);
		String words = "赌博-49\r\n广告\r\n新闻-0\r\n";
		assertEquals(words, file("userbadwords.txt", "GBK"));
		byte[] utf8 = Files.readAllBytes(new File(screen.getFilesDir(), "userbadwords-utf8.txt").toPath());
		// The UTF-8 copy starts with the byte order mark EF BB BF, which decodes to one char, so
		// substring(1) drops it before comparing.
		assertArrayEquals(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, java.util.Arrays.copyOf(utf8, 3));
		assertEquals(words, file("userbadwords-utf8.txt", "UTF-8").substring(1));

		// Each input is refused with the dialog left open: a hyphen, an ASCII comma, a full-width
		// comma, a blank, and a 33-character string.
		for (String bad : new String[] {"a-b", "a,b", "a，b", " ", "123456789012345678901234567890123"})
			assertTrue(bad, Host.editWord(screen, 3, bad, 5).isShowing());
		assertEquals(words, file("userbadwords.txt", "GBK"));

		// Deleting row 1 removes the level-5 line and keeps the other two in order.
		row(1).findViewById(R.id.btDomainDelete).performClick();
		assertEquals("赌博-49\r\n新闻-0\r\n", file("userbadwords.txt", "GBK"));
	}
}
