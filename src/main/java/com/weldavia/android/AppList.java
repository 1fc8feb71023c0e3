/*
 * Shows one row for each app in the client's app list, with checkboxes for enabling the package,
 * network access and image download, plus a button that opens a filter dialog. onCreate prepares
 * the theme, title bar, filter drawables, preferences and the AngelaClient application object.
 * onResume binds the list view and builds a fresh adapter, and onPause detaches it. Row toggles go
 * to onCheckedChanged and filter clicks go to onClick, which may go on to setFilterOption; both
 * write changes back through AngelaClient. Icons load off the UI thread through LoadIconTask,
 * which caches them on each app object.
 */
package com.weldavia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One instance listens to every row's checkboxes and filter button; the view id tells which
 * control fired, and the view tag carries the AngelaApp it belongs to.
 */
public class AppList extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public static final int SPECIAL_UID_ANY = -10;
    public static final int SPECIAL_UID_KERNEL = -11;
	private final static String TAG = Utils.getTag(MainActivity.class);
	/**
	 * Static and assigned in onResume, so it is null until the first resume; onPause, getListView
	 * and the filter dialog's OK handler all use it.
	 */
	private static ListView listview = null;
	/**
	 * Set on image, package and filter changes but not on network changes.
	 */
	static boolean dirty = false;
	AngelaClient angelaClient;
	Button btn;

	/**
	 * Holds one int bitmask per package, keyed by package name and written by update_preferences.
	 */
	private static SharedPreferences prefs;
	/**
	 * The three filter-button images are loaded once in onCreate and reused by every row and by
	 * the filter dialog.
	 */
	Drawable drawableImgHookAllPort;
	Drawable drawableImgHookHTTP;
	Drawable drawableImgHookNone;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置标题风格
		setTheme(R.style.CustomTitleTheme);

		// enable hardware acceleration where the flag is available
		try {
			Class<?> layoutParamsClass = WindowManager.LayoutParams.class;
			// The flag is read by reflection; if the field is absent the exception is swallowed
			// and the window keeps its default flags.
			int hardwareAccFieldValue = layoutParamsClass.getDeclaredField("FLAG_HARDWARE_ACCELERATED").getInt(null);
			getWindow().setFlags(hardwareAccFieldValue, hardwareAccFieldValue);
		} catch (Exception e) {}

		drawableImgHookAllPort = getResources().getDrawable(R.drawable.yellow);
		drawableImgHookHTTP = getResources().getDrawable(
				R.drawable.selected34);
		drawableImgHookNone = getResources().getDrawable(
				R.drawable.unselected34);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The application object must be an AngelaClient, otherwise this cast throws and the
		// activity fails to start.
		angelaClient = (AngelaClient) getApplication();
		// 显示标题
		try
		{
			// 显示新标题
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				// API LEVEL >10
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				setContentView(R.layout.applist);
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);

				TextView Title = (TextView) findViewById(R.id.Titletext);
				Title.setText(getString(R.string.qishiwangdun) + "  " + getString(R.string.text_applist));

				Button TitleBackBtn = (Button) findViewById(R.id.TitleBackBtn);
				TitleBackBtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v)
					{
						AppList.this.finish();
					}
				});

				Button MenuBtn = (Button) findViewById(R.id.TitleMoreBtn);
				// INVISIBLE rather than GONE, so the hidden menu button still takes its space in
				// the title layout.
				MenuBtn.setVisibility(View.INVISIBLE);
			}
			else
				setContentView(R.layout.applist); 
		}
		catch (Exception e)
		{
			// The error is only logged and the activity continues, possibly without its content
			// view.
			Log.e(TAG,"init ui failed",e);
		}
	}

	protected void onResume() {
		super.onResume();
		// The list view is fetched again and a new adapter is built on every resume, so rows show
		// current app data after the user returns.
		listview = (ListView) findViewById(R.id.AppListview);
		showApplications();
	}

	protected void onPause() {
		super.onPause();
		// The adapter is dropped while paused; onResume builds a new one.
		listview.setAdapter(null);
	}
	
	
	/**
	 * 应用设置
	 */
	private void ShowAdvanceConfigDlg()
	{
        final AlertDialog dlg = new AlertDialog(this).builder(R.layout.newappcfg);
        dlg.setCancelable(true);

		View dialogView = dlg.getView();

		final RadioButton mRadioFilterNone = (RadioButton) dialogView.findViewById(R.id.rbtFilterNone);
		final RadioButton mRadioFilterHttp = (RadioButton) dialogView.findViewById(R.id.rbtFilterHttp);
		final RadioButton mRadioFilterAllPort = (RadioButton) dialogView.findViewById(R.id.rbtFilterAllPort);
		final RadioButton mRadioDisablePkg = (RadioButton) dialogView.findViewById(R.id.rbtDisablePkg);
		final RadioButton mRadioDisableNet = (RadioButton) dialogView.findViewById(R.id.rbtDisableNet);
		final RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rgNewAppSettings);

		// Preselects the stored choice, and any value not listed falls to None. The initial choice
		// stays black, since only later changes turn blue.
		switch( AngelaClient.sysSetting.newappsetting )
		{
			case AngelaDefine.NewAppSetting_FilterHttp :
				mRadioFilterHttp.setTextColor(Color.BLACK); 
				mRadioFilterHttp.setChecked(true);				
				break;
			case AngelaDefine.NewAppSetting_FilterAllPort :
				mRadioFilterAllPort.setTextColor(Color.BLACK); 
				mRadioFilterAllPort.setChecked(true);			
				break;
			case AngelaDefine.NewAppSetting_DisableNet :
				mRadioDisableNet.setTextColor(Color.BLACK); 
				mRadioDisableNet.setChecked(true);
				break;
			case AngelaDefine.NewAppSetting_DisablePkg :
				mRadioDisablePkg.setTextColor(Color.BLACK); 
				mRadioDisablePkg.setChecked(true);
				break;	
			default :
				mRadioFilterNone.setTextColor(Color.BLACK); 
				mRadioFilterNone.setChecked(true);	
				break;
		}
		
		// The listener is attached after the initial setChecked, so preselecting a button does not
		// save or broadcast anything.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//恢复文本默认颜色
				mRadioFilterNone.setTextColor(Color.BLACK); 
				mRadioFilterHttp.setTextColor(Color.BLACK);
				mRadioFilterAllPort.setTextColor(Color.BLACK);  
				mRadioDisablePkg.setTextColor(Color.BLACK);
				mRadioDisableNet.setTextColor(Color.BLACK);			

				// Every change is saved and broadcast at once; the dialog has no OK button.
				if (checkedId == mRadioFilterNone.getId()) {
					AngelaClient.sysSetting.newappsetting = AngelaDefine.NewAppSetting_None;
					mRadioFilterNone.setTextColor(Color.BLUE); 
				} else if (checkedId == mRadioFilterHttp.getId()) {
					AngelaClient.sysSetting.newappsetting = AngelaDefine.NewAppSetting_FilterHttp;
					mRadioFilterHttp.setTextColor(Color.BLUE); 
				} else if (checkedId == mRadioFilterAllPort.getId()){
					AngelaClient.sysSetting.newappsetting = AngelaDefine.NewAppSetting_FilterAllPort;	
					mRadioFilterAllPort.setTextColor(Color.BLUE);  
				} else if (checkedId == mRadioDisablePkg.getId()){
					AngelaClient.sysSetting.newappsetting = AngelaDefine.NewAppSetting_DisablePkg;	
					mRadioDisablePkg.setTextColor(Color.BLUE);  
				} else if (checkedId == mRadioDisableNet.getId()){
					AngelaClient.sysSetting.newappsetting = AngelaDefine.NewAppSetting_DisableNet;	
					mRadioDisableNet.setTextColor(Color.BLUE);  
				}
				
				// The setting is stored first, and only then are listeners notified of the change.
				angelaClient.UpdateSysSetting(AngelaClient.sysSetting);
				angelaClient.NotifySyssettingChanged(AngelaDefine.ClientReq_Info_SysSetting_Changed);
			}
		});
		dlg.show();
    }

	private void showApplications() {
		final AngelaDefine.AngelaApp[] apps = AngelaClient.getApplication().getApps();
		
		// With no apps to show, the activity closes itself instead of showing an empty list.
		if ( apps == null || apps.length == 0 ) {
			finish();
			return;
		}

		LayoutInflater inflater = getLayoutInflater();
		final ArrayAdapter<AngelaDefine.AngelaApp> adapter = new ArrayAdapter<AngelaDefine.AngelaApp>(this, R.layout.appitem, R.id.itemtext, apps) {
			public int getCount() {
				return apps == null ? 0 : apps.length;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ListEntry entry;
				View row = convertView;

				// A newly inflated row gets its holder and listeners once; a recycled row reuses
				// them and is only rebound to the new app below.
				if ( row == null ) {
					row = inflater.inflate(R.layout.appitem, parent, false);
					Log.d("Angela", ">> inflate(" + row + ")");

					entry = new ListEntry();
					entry.box_pkg = (CheckBox) row.findViewById(R.id.itemcheck_pkg);
					entry.box_net = (CheckBox) row.findViewById(R.id.itemcheck_net);
					entry.box_filter = (ImageButton) row.findViewById(R.id.itemcheck_filter);
					entry.box_image = (CheckBox) row.findViewById(R.id.itemcheck_image);
					entry.text = (TextView) row.findViewById(R.id.itemtext);	
					entry.icon = (ImageView) row.findViewById(R.id.itemicon);

					entry.box_pkg.setOnCheckedChangeListener(AppList.this);
					entry.box_net.setOnCheckedChangeListener(AppList.this);
					entry.box_filter.setOnClickListener(AppList.this);
					entry.box_image.setOnCheckedChangeListener(AppList.this);

					row.setTag(entry);
				} else {
					entry = (ListEntry) row.getTag();
				}

				AngelaDefine.AngelaApp app = apps[position];

				entry.app = app;
				entry.text.setText(app.toString());
				
				// Apps with the fixed-mask bit set are shown in red text.
				if ( (app.filterSetting & AngelaDefine.FilterSetting_FIXED_MASK) != 0 )
					entry.text.setTextColor( Color.RED );
				else
					entry.text.setTextColor( Color.BLACK );
				
				// The cached icon, possibly null, is shown first. Until it is loaded, a task
				// fetches it and redraws this row.
				entry.icon.setImageDrawable(app.cached_icon);
				if (!app.icon_loaded) 
				{
					if (app.appinfo != null)
					    new LoadIconTask().execute(app, getPackageManager(), row);
				}

				CheckBox box_net = entry.box_net;
				// The tag must be set before setChecked. setChecked fires onCheckedChanged, which
				// reads the tag; with the new app in place the checked state equals the stored
				// state, so nothing is written. With a recycled row's old tag, the old app could
				// be changed by mistake.
				box_net.setTag(app);
				box_net.setChecked(app.disableWifi == 0);

				ImageButton filterBtn = entry.box_filter;
				// Lets setFilterOption update the button image; with recycled rows this is the
				// button last bound to the app.
				app.box_filter = filterBtn;
				filterBtn.setTag(app);
				
				// Bit 2 outranks bit 1: a filterSetting of 3 shows the all-port image.
				if ((app.filterSetting & 2) != 0) {
					filterBtn.setImageDrawable(drawableImgHookAllPort);
				} else if ((app.filterSetting & 1) != 0) {
					filterBtn.setImageDrawable(drawableImgHookHTTP);
				} else {
					filterBtn.setImageDrawable(drawableImgHookNone);
				}

				CheckBox box_image = entry.box_image;
				box_image.setTag(app);
				box_image.setChecked(app.disableImage == 0);

				CheckBox box_pkg = entry.box_pkg;
				box_pkg.setTag(app);
				box_pkg.setChecked(app.disablePkg == 0);

				return row;
			}
		};

		listview.setAdapter(adapter);
	}

	void update_preferences(AngelaDefine.AngelaApp app)
	{
		SharedPreferences.Editor editor = prefs.edit();
		// A package with no stored entry starts from 0x01. For example, with disablePkg 1 and
		// filterSetting 2, the disable-package bit is set, then bit 2 is set and bit 1 cleared.
		int value=prefs.getInt(app.pkgname, 0x01);

		if (app.disablePkg == 0)
			value &= ~AngelaDefine.PREF_APP_SETTING_DISABLE_PKG;
		else
			value |= AngelaDefine.PREF_APP_SETTING_DISABLE_PKG;

		// Only the values 0 and 2 are matched, with the 0x8000 marker left out. Any other
		// filterSetting, including 1, sets bit 1 and clears bit 2.
		if ((app.filterSetting & ~AngelaDefine.FilterSetting_FIXED_MASK) == 0) 
			value &= ~2&~1;
		else if ((app.filterSetting & ~AngelaDefine.FilterSetting_FIXED_MASK) == 2) 
			value = (value|2)&~1;
		else
			value = (value|1)&~2;

		editor.putInt(app.pkgname, value);
		// commit writes synchronously, so the preference is on disk before the caller goes on.
		editor.commit();
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AngelaDefine.AngelaApp app = (AngelaDefine.AngelaApp) buttonView.getTag();
		// A control not yet bound to an app has no tag and is ignored.
		if (app == null)
			return;
		switch (buttonView.getId()) {
			case R.id.itemcheck_image:
				boolean oldState = (app.disableImage == 0);

				// The code acts only when the new state differs from the stored one. When locked,
				// it flips the box back; that revert fires this method again, but the states then
				// match, so nothing more happens.
				if (isChecked != oldState) {
					if ( angelaClient.checkIfLocked(this) ) {
						buttonView.setChecked( !buttonView.isChecked() );
						Toast.makeText( this, getString(R.string.locked), Toast.LENGTH_SHORT ).show();
						return;
					}
					
					// 0 means allowed, which matches how getView checks the box.
					app.disableImage = isChecked ? 0 : 1;
					dirty = true;
					
					angelaClient.UpdateDbAppInfoById(app);
					// An image change only flags a restart, whereas a network change below is
					// applied at once.
					AngelaClient.needRestart = true;
					
					if (app.disableImage == 0) {
						Toast.makeText(this, getString(R.string.allow)+app.applabel + getString(R.string.downloadImage),Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(this,getString(R.string.disallow)+app.applabel + getString(R.string.downloadImage),Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.itemcheck_net:
				boolean bWifi = (app.disableWifi == 0);
				if (isChecked != bWifi) {
					if ( angelaClient.checkIfLocked(this) ) {
						buttonView.setChecked( !buttonView.isChecked() );
						Toast.makeText( this, getString(R.string.locked), Toast.LENGTH_SHORT ).show();
						return;
					}
					
					app.disableWifi = isChecked?0:1;
					angelaClient.UpdateDbAppInfoById(app);

					// The network rule is applied for the app's uid right away, without a restart.
					angelaClient.ApplyAppFilterRuleByUid(app.uid);

					if (app.disableWifi == 0) {
						Toast.makeText(this,getString(R.string.allow) + app.applabel +getString(R.string.accessNetwork),Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(this,getString(R.string.disallow) +app.applabel+getString(R.string.accessNetwork),Toast.LENGTH_SHORT).show();
				}

				break;

			case R.id.itemcheck_pkg:	
				boolean pkgEnabled = (app.disablePkg == 0);
				if (isChecked != pkgEnabled) {
					if ( angelaClient.checkIfLocked(this) ) {
						buttonView.setChecked( !buttonView.isChecked() );
						Toast.makeText( this, getString(R.string.locked), Toast.LENGTH_SHORT ).show();
						return;
					}
					
					app.disablePkg = isChecked?0:1;
					dirty = true;

					angelaClient.UpdateDbAppInfoById(app);
					// Package changes are also saved to preferences. PackageManager is then called
					// with 1 to enable or 0 to disable.
					update_preferences(app);
					if (app.disablePkg == 0) {
						angelaClient.PackageManager(app.pkgname, 1);
						Toast.makeText(this, getString(R.string.enable)+app.applabel,Toast.LENGTH_SHORT).show();
					} else {
						angelaClient.PackageManager(app.pkgname, 0);
						Toast.makeText(this, getString(R.string.disable)+app.applabel,Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
	}

	public ListView getListView() {
		return listview;
	}

	/**
	 * Parameters are [app, PackageManager, row view]; the row is returned so onPostExecute can
	 * refresh it on the UI thread.
	 */
	private static class LoadIconTask extends AsyncTask<Object, Void, View> {
		protected View doInBackground(Object... v) {
			try {
				AngelaDefine.AngelaApp app = (AngelaDefine.AngelaApp) v[0];
				PackageManager pm = (PackageManager) v[1];
	
				// The flag is checked again, so a second task started before the first one
				// finished skips the load.
				if (   (app != null) 
						&& (!app.icon_loaded) 
						&& (app.appinfo != null)
					)
				{
					app.cached_icon = pm.getApplicationIcon(app.appinfo);
					app.icon_loaded = true;
				}
	
				return (View) v[2];
			} catch (Exception e) {
				Log.e(TAG, "load icon failed", e );
			}
			
			// On failure null is returned; onPostExecute then fails on the null row and logs it.
			return null;
		}
		
		protected void onPostExecute(View row) {
			try {
				// The row's current holder is read, so a recycled row shows the icon of the app it
				// now holds, not the app the task loaded.
				ListEntry entry = (ListEntry)row.getTag();
				
				entry.icon.setImageDrawable(entry.app.cached_icon);
			} catch (Exception e) {
				Log.e(TAG, "display icon failed ", e );
			}
		}
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * 设置联网选择
	 */
	private void setFilterOption(final AngelaDefine.AngelaApp app){
        final AlertDialog dlg = new AlertDialog(this).builder(R.layout.filtersetting);
        dlg.setTitle(getString(R.string.titleFilterSetting));
        dlg.setCancelable(false);
        dlg.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
			public void onClick(View v) {
			    dlg.dismiss();
			}
		});
		View dialogView = dlg.getView();
		
		final RadioButton mRadioFilterNone = (RadioButton) dialogView.findViewById(R.id.rbtFilterNone);
		final RadioButton mRadioFilterHttp = (RadioButton) dialogView.findViewById(R.id.rbtFilterHttp);
		final RadioButton mRadioFilterAllPort = (RadioButton) dialogView.findViewById(R.id.rbtFilterAllPort);
		final RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rgGroup);
		
		dlg.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
			public void onClick(View v) {
				// 保存联网设置
				if (mRadioFilterNone.isChecked()) {
					app.box_filter.setImageDrawable(drawableImgHookNone);
					// Assigning replaces the whole value, so any bits not in the chosen constant
					// are cleared.
					app.filterSetting = AngelaDefine.FilterSetting_NONE;
				} else if (mRadioFilterHttp.isChecked()) {
					app.box_filter.setImageDrawable(drawableImgHookHTTP);
					app.filterSetting = AngelaDefine.FilterSetting_HTTP;
				} else {
					app.box_filter.setImageDrawable(drawableImgHookAllPort);
					app.filterSetting = AngelaDefine.FilterSetting_AllPort;
				}
				// Redraws the visible rows so the images and text colour match the new setting.
				listview.invalidateViews();
				dirty = true;
				
				angelaClient.UpdateDbAppInfoById(app);
        		update_preferences(app);
        		AngelaClient.needRestart = true;
				dlg.dismiss();
			}
		});
		
		// An exact match is needed: a value with extra bits, such as all-port plus a marker bit,
		// matches neither case and preselects None.
		if (app.filterSetting == AngelaDefine.FilterSetting_AllPort) {
			mRadioFilterAllPort.setChecked(true);
		} else if (app.filterSetting == AngelaDefine.FilterSetting_HTTP) {
			mRadioFilterHttp.setChecked(true);
		} else {
			mRadioFilterNone.setChecked(true);
		}
		
		// Every button is set explicitly on each change, so exactly one stays checked.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == mRadioFilterNone.getId()) {
					mRadioFilterNone.setChecked(true);
					mRadioFilterHttp.setChecked(false);
					mRadioFilterAllPort.setChecked(false);
				} else if (checkedId == mRadioFilterHttp.getId()) {
					mRadioFilterNone.setChecked(false);
					mRadioFilterHttp.setChecked(true);
					mRadioFilterAllPort.setChecked(false);
				} else {
					mRadioFilterNone.setChecked(false);
					mRadioFilterHttp.setChecked(false);
					mRadioFilterAllPort.setChecked(true);
				}
			}
		});
		dlg.show();		
    }

    /**
     * The row holder is stored as the row's tag; app is the entry last bound to the row, which
     * LoadIconTask reads when the icon arrives.
     */
    private static class ListEntry {
		private CheckBox box_pkg;
		private ImageButton box_filter;
		private CheckBox box_net;
		private CheckBox box_image;
		private TextView text;
		private ImageView icon;
		
		private AngelaDefine.AngelaApp app;
	}

	public void onClick(View v) {
		// While locked, every filter-button click is refused here, before the app is even read.
		if ( angelaClient.checkIfLocked(this) ) {
			Toast.makeText( this, getString(R.string.locked), Toast.LENGTH_SHORT ).show();
			return;
		}
		
		int id = v.getId();
		if (id == R.id.itemcheck_filter) {
			final AngelaDefine.AngelaApp app = (AngelaDefine.AngelaApp)v.getTag();

			// flag 0x8000 marks an app whose filter setting is protected by the lock
			if ( ((app.filterSetting & 0x8000) != 0) && angelaClient.checkIfLocked(this) ) 
			{
				Toast.makeText( this, getString(R.string.locked), Toast.LENGTH_SHORT ).show();
				return;
			}
			
			// 联网选择
			if ((app != null) && (app.pkgname != null) 
					&& 
				(    app.pkgname.contains("com.tencent.mobileqq")
				  || app.pkgname.contains("com.tencent.mm"))
				) {
				final AlertDialog alertDialog = new AlertDialog(this).builder(R.layout.view_alertdialog);
				alertDialog.setTitle(getString(R.string.warning));
				// The first substring picks one hint text; the other substring gets the second
				// hint.
				if (app.pkgname.contains("com.tencent.mobileqq")) {
					alertDialog.setMsg(Html.fromHtml(getString(R.string.hintLoginQQ)));
				} else {
					alertDialog.setMsg(Html.fromHtml(getString(R.string.hintLoginWX)));
				}
				alertDialog.setCancelable(false);
				alertDialog.setNegativeButton(getString(R.string.hasntlogin),
						new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});
				alertDialog.setPositiveButton(getString(R.string.haslogin),
						new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog.dismiss();
								setFilterOption(app);
							}
						});
				alertDialog.show();
			} else {
				setFilterOption(app);
			}
		}
	}

}
