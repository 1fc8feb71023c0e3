/*
 * Lets the user edit a list of URL or domain rules saved one per line in userurlrules.txt in the
 * app's files directory. The flow matches the domain-rule screen: getListData caches the loaded
 * rules plus 30 blank slots in a static array, showList binds that array to the ListView, and
 * onClick changes the bound items in place. Each change then calls saveRules, which rewrites the
 * file and sets AngelaClient.needRestart. Unlike that screen, lines are loaded without prefix
 * stripping, input is not validated, and changes go through angelaClient.checkIfLocked. When
 * locked, deletes are refused and only blank slots can be edited.
 */
package com.weldavia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class BadUrl extends Activity implements OnCheckedChangeListener, OnClickListener {

	/**
	 * Row holder tagged on the row, its text view and its delete button. Its info points to the
	 * GoodDomain.ItemInfo now shown in that row.
	 */
	private static class ListEntry {
		public GoodDomain.ItemInfo info;
		public TextView text;
		public ImageButton imgBt;
		ListEntry() {
			info = new GoodDomain.ItemInfo();
			info.text = "";
			info.value = 0;
		}
	}

	private final static String TAG = Utils.getTag(BadUrl.class);
    /**
     * Static cache that survives activity recreation. Once set, the file is not reread and the
     * list length stays fixed.
     */
    public static GoodDomain.ItemInfo[] itemInfos = null;
    static SharedPreferences prefs = null;
	private ListView listview = null;
	private boolean dirty = false;
	/**
	 * Set in onCreate by casting getApplication, so the application object must be an
	 * AngelaClient. It is used for the lock checks in onClick.
	 */
	AngelaClient angelaClient;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.CustomTitleTheme);
    	super.onCreate(savedInstanceState);
    	angelaClient=(AngelaClient) getApplication();
    	try{
    		// Custom title only above API 10, and requestWindowFeature must precede
    		// setContentView.
    		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	    		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    		setContentView(R.layout.domain);
	            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
	    		TextView titleTextView = (TextView)findViewById(R.id.Titletext);
	    		titleTextView.setText(getString(R.string.qishiwangdun) + "  " + getString(R.string.text_baddomain));
	            
	            Button backBtn = (Button)this.findViewById(R.id.TitleBackBtn);
	            backBtn.setOnClickListener(new OnClickListener() {
	            	public void onClick(View v) {
	                    finish();
	            	}
	            });
	        	Button menu = (Button)this.findViewById(R.id.TitleMoreBtn);
	        	menu.setVisibility(View.INVISIBLE);
    	    } else {
    	    	setContentView(R.layout.domain);
    	    }
    	}catch(Exception e){
    		Log.e(TAG, "onCreate", e);
    	}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Same preference key as BadHttpsDomain, so one dismissal hides the hint on both screens.
		if (prefs.getInt("DontHintTableEditHelp", 0) == 0) {
			showHintDialog();
		}
	}

	void showHintDialog() {
		final AlertDialog dlg = new AlertDialog(this).builder(R.layout.view_alertdialog);
		dlg.setTitle(getString(R.string.hint));
		dlg.setMsg(getString(R.string.addNewDomain));
		dlg.setNegativeButton(getString(R.string.ok), new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("DontHintTableEditHelp", 1);
				ed.commit();
				dlg.dismiss();
			}
		});
		dlg.show();
	}
		    	
	@Override
	protected void onResume() {
		super.onResume();
    	if (listview == null) {
    		listview = (ListView)findViewById(R.id.DomainListview);
    	}
		try {
			showList();
		} catch (Exception e) {
			Log.e(TAG, "onResume", e);
		}
	}
	
    @Override
    protected void onPause() {
		super.onPause();
		// Assumes onResume has already looked up listview.
		listview.setAdapter(null);
    }
    
    /**
     * Static and takes the directory as a parameter, so callers without an activity instance can
     * use it. Each non-blank line is trimmed and kept as it is. It returns null when the file is
     * missing, unreadable or empty.
     */
    public static GoodDomain.ItemInfo[] loadRules(int value, File dir) {
		ArrayList<GoodDomain.ItemInfo> group = new ArrayList<GoodDomain.ItemInfo>();
		File file = null;
		BufferedReader reader = null;
		try {
			file = new File(dir + "/userurlrules.txt");
			reader = new BufferedReader(new FileReader(file));
			String text = null;
			while ((text = reader.readLine()) != null) {
				System.out.println(text);
				text = text.trim();
				GoodDomain.ItemInfo str = new GoodDomain.ItemInfo();
				str.value = value;
				str.text = text;
				if (str.text.length() > 0) {
					group.add(str);
				}
			}
			reader.close();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
		if (group.size() == 0) return null;
		return group.toArray(new GoodDomain.ItemInfo[group.size()]);
	}

    /**
     * Overwrites the file with each trimmed, non-blank text plus CRLF, so blank " " slots are left
     * out.
     */
    private void saveRules(GoodDomain.ItemInfo[] infos) {
    	File dir = getFilesDir();
    	BufferedWriter writer = null;
		try {
			File file = new File(dir + "/userurlrules.txt");
			FileOutputStream fos = new FileOutputStream(file);
			writer = new BufferedWriter(new OutputStreamWriter(fos));
			for (GoodDomain.ItemInfo item : infos) {
				if (item.text != null && !item.text.trim().isEmpty()) {
					writer.write(item.text.trim() + "\r\n");
				}
			}
			writer.close();
			// Set only after a write and close that did not throw.
			AngelaClient.needRestart=true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
    }

	/**
	 * Returns the cached array after the first call. The loaded rules come first, each with value
	 * 0, then the blank slots.
	 */
	public GoodDomain.ItemInfo[] getListData() {
        if (itemInfos != null)
        	return itemInfos;
		ArrayList<GoodDomain.ItemInfo> domains = new ArrayList<GoodDomain.ItemInfo>();
		itemInfos = loadRules(0, this.getFilesDir());
		if (itemInfos != null) {
			for (GoodDomain.ItemInfo info : itemInfos) {
				domains.add(info);
			}
		}
		// The 30 slots hold " ", the marker onClick uses for an empty slot. No more slots are
		// added while the cache lives.
		for (int i = 0; i < 30; i ++) {
			GoodDomain.ItemInfo item = new GoodDomain.ItemInfo();
			item.value = 0;
			item.text = " ";
			domains.add(item);
		}
		itemInfos = new GoodDomain.ItemInfo[domains.size()];
	    itemInfos = domains.toArray(itemInfos);
        return itemInfos;
	}

	private void showList() {
        try{
    		final GoodDomain.ItemInfo[] infos = getListData();
    		final LayoutInflater inflater = getLayoutInflater();
			ArrayAdapter<GoodDomain.ItemInfo> adapter = new ArrayAdapter<GoodDomain.ItemInfo>(this, R.layout.domainitem, R.id.domainitemtext, infos) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = convertView;
					ListEntry entry = null;
					// Builds and tags a holder only for a new row. A recycled row keeps its
					// holder, and info is rebound below so taps reach the item at this position.
					if (row == null) {
						row = inflater.inflate(R.layout.domainitem, parent, false);
						entry = new ListEntry();
						entry.text = (TextView)row.findViewById(R.id.domainitemtext);
						row.setTag(entry);
						entry.text.setTag(entry);
						entry.imgBt = (ImageButton)row.findViewById(R.id.btDomainDelete);
						entry.imgBt.setTag(entry);
					} else {
						entry = (ListEntry)row.getTag();
					}
					final GoodDomain.ItemInfo item = infos[position];
					try {
						entry.info = item;
						entry.text.setText(item.text);
					} catch(Exception e) {
						Log.e(TAG, " ", e);
					}
					return row;
				}
			};
			listview.setAdapter(adapter);
    	}catch(Exception e){
    		Log.e(TAG, " ", e);
    	}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Reads the tag but does nothing with it.
		final GoodDomain.ItemInfo info = (GoodDomain.ItemInfo)button.getTag();
		if (info == null) return;
    }

	@Override
	public void onClick(View v) {
		final ListEntry entry = (ListEntry)v.getTag();
		if(entry == null) return;
		switch (v.getId()) {
		// The lock check runs first, so a locked delete neither changes the slot nor rewrites the
		// file.
		case R.id.btDomainDelete:
			if(angelaClient.checkIfLocked(this)){
				Toast.makeText(this, getString(R.string.locked), Toast.LENGTH_SHORT).show();
				return;
        	} 
			entry.info.text = " ";
			entry.info.value = 0;
			entry.text.setText(entry.info.text);
			saveRules(itemInfos);
			break;
		case R.id.domainitemtext:
			// blank slots stay editable while locked
			if(!entry.info.text.equals(" ") && angelaClient.checkIfLocked(this)){
				Toast.makeText(this, getString(R.string.locked), Toast.LENGTH_SHORT).show();
				return;
        	} 
            final AlertDialog dlg = new AlertDialog(this).builder(R.layout.setredirecturl);
            dlg.setTitle(getString(R.string.pleaseInputUrlorDomainName));
            dlg.setCancelable(false);
            dlg.setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                	dlg.dismiss();
                }
            });
            final TextView textview = (TextView) dlg.getView().findViewById(R.id.domainText);
            // An empty slot shows usage help as a hint, while a filled slot is pre-filled with its
            // current rule.
            if (entry.info.text.equals(" ")) {
        		 textview.setHint(getString(R.string.hintHowtoUrlRules));
        	} else { 
        		 textview.setText(entry.info.text);
        	}
            dlg.setPositiveButton(getString(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any text is accepted here and stored as typed. Surrounding spaces are
					// trimmed only in the file written by saveRules.
					String domain = textview.getText().toString();
					entry.info.text = domain;
					// Clearing the field turns the slot back into the blank marker, so the next
					// save removes that rule from the file.
					if (entry.info.text.isEmpty()) {
						entry.info.text = " ";
						entry.info.value = 0;
					}
					entry.text.setText(entry.info.text);
					saveRules(itemInfos);
					dlg.dismiss();
				}
			});
            dlg.show();
            break;
		default:
			break;
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}
}
