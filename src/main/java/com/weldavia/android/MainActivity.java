/*
 * Starts the filter service on every create, then either hands off once to the welcome guide or
 * builds the menu screen. The floating-button service starts unless its hide preference is set.
 * The VPN service starts only when the VPN preference is on and consent exists: if prepare returns
 * null, consent was already given and onActivityResult is called directly, otherwise the consent
 * dialog's answer arrives there. Menu rows map by position to SCREENS, so R.array.main_entries and
 * SCREENS must keep the same order and length.
 */
package com.weldavia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's start and menu (launcher entry .SplashScreen). It starts the filter service, the
 * floating button and, when enabled, the VPN, shows the welcome guide once, and lists the screens.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Request code matched in onActivityResult; results under any other code are ignored.
	 */
	private static final int REQUEST_VPN = 1;
	/** the screens of R.array.main_entries, in its order; the last two are the wifi and apn guides */
	private static final Class<?>[] SCREENS = {AppList.class, GoodDomain.class, BadUrl.class, BadHttpsDomain.class,
			BadWord.class, LogView.class, GuideViewActivity.class, GuideViewActivity.class};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTitleTheme);
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Runs before the welcome check, so the filter starts even on the first launch, which
		// finishes early.
		ProxyService.start(this);
		if (!prefs.getBoolean(AngelaDefine.PREFS_HIDE_FLOAT_BUTTON, false))
			startService(new Intent(this, FloatViewService.class));

		if (prefs.getBoolean(AngelaDefine.PREFS_SHOW_WELCOME, true)) {
			// The flag is cleared before the guide opens so it shows only once; commit writes
			// synchronously, before finish ends this activity.
			prefs.edit().putBoolean(AngelaDefine.PREFS_SHOW_WELCOME, false).commit();
			startActivity(new Intent(this, Guide01.class));
			// Finishing here skips the VPN and menu setup for this launch.
			finish();
			return;
		}
		if (prefs.getBoolean(AngelaDefine.PREFS_ENABLE_VPN, false)) {
			Intent consent = VpnService.prepare(this);
			if (consent != null)
				startActivityForResult(consent, REQUEST_VPN);
			else
				onActivityResult(REQUEST_VPN, RESULT_OK, null);
		}

		// Android requires requestWindowFeature before setContentView, and setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		((TextView) findViewById(R.id.Titletext)).setText(R.string.qishiwangdun);
		findViewById(R.id.TitleBackBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.TitleMoreBtn).setVisibility(View.INVISIBLE);

		ListView list = (ListView) findViewById(R.id.MainListview);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.main_entries)));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index SCREENS directly; a list row past its end would throw
		// ArrayIndexOutOfBoundsException.
		Intent intent = new Intent(this, SCREENS[position]);
		// With 8 screens, position 6 gets "set"="wifi" and position 7 gets "set"="apn"; both open
		// GuideViewActivity.
		if (position >= SCREENS.length - 2)
			intent.putExtra("set", position == SCREENS.length - 2 ? "wifi" : "apn");
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_VPN && resultCode == RESULT_OK)
			startService(new Intent(this, AngelaVpnService.class));
	}
}
