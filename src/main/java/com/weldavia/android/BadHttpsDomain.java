/*
 * Lets the user edit a list of domain rules saved one per line in badhttpsdomain.txt in the app's
 * files directory. getListData loads the saved rules once into the static itemInfos array and
 * appends 30 blank slots, then showList binds that array to the ListView. Edits and deletes change
 * the bound ItemInfo objects in place. After each change, saveRules rewrites the whole file from
 * itemInfos and sets AngelaClient.needRestart. A hint dialog appears on each create until its OK
 * button stores the DontHintTableEditHelp flag.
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

public class BadHttpsDomain extends Activity implements OnCheckedChangeListener, OnClickListener {
	
	/**
	 * One list slot. toString returns text, so the ArrayAdapter's default rendering shows the rule
	 * itself. Every value assigned in this file is 0.
	 */
	public static final class ItemInfo {
		String text;
		int value;

		public String toString() {
			return text;
		}
	}
	
	/**
	 * Holder stored as the tag of a row, its text view and its delete button. This lets onClick
	 * get from whichever view was tapped back to the ItemInfo now bound to that row.
	 */
	private static class ListEntry {
		public ItemInfo info;
		public TextView text;
		public ImageButton imgBt;
		ListEntry() {
			info = new ItemInfo();
			info.text = "";
			info.value = 0;
		}
	}
	
	private final static String TAG = Utils.getTag(BadHttpsDomain.class);
    /**
     * Static, so it outlives the activity. Once filled, getListData returns it without rereading
     * the file, and its length stays at the saved count plus 30.
     */
    public static ItemInfo[] itemInfos = null;
    /**
     * Assigned in onCreate and read later by the hint dialog's OK listener.
     */
    static SharedPreferences prefs = null;
	private ListView listview = null;
	private boolean dirty = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.CustomTitleTheme);
    	super.onCreate(savedInstanceState);
    	try{
    	    // The custom title bar is used only above API 10. requestWindowFeature has to run
    	    // before setContentView, and lower versions get the plain layout.
    	    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	    		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    		setContentView(R.layout.domain);
	            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
	    		TextView titleTextView = (TextView)findViewById(R.id.Titletext);
	    		titleTextView.setText(getString(R.string.qishiwangdun) + "  " + getString(R.string.text_badhttpsdomain));
	            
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
		// BadUrl uses the same key, so dismissing the hint in either screen hides it in both.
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
    	// Looked up once and reused, because onPause only detaches the adapter.
    	if (listview == null) {
    		listview = (ListView)findViewById(R.id.DomainListview);
    	}
		try {
			// Rebinds on every resume, because onPause clears the adapter.
			showList();
		} catch (Exception e) {
			Log.e(TAG, "onResume", e);
		}
	}
	
    @Override
    protected void onPause() {
		super.onPause();
		// Relies on onResume having already set listview.
		listview.setAdapter(null);
    }

	/**
	 * Returns null rather than an empty array when the file is missing, unreadable or has no
	 * non-blank lines.
	 */
	private ItemInfo[] loadRules(int value) {
		File dir = getFilesDir();
		ArrayList<ItemInfo> group = new ArrayList<ItemInfo>();
		File file = null;
		BufferedReader reader = null;
		try {
			file = new File(dir + "/badhttpsdomain.txt");
			reader = new BufferedReader(new FileReader(file));
			String text = null;
			while ((text = reader.readLine()) != null) {
				System.out.println(text);
				text = text.trim();
				// "||" is tested first because a line starting with "||" also starts with "|". For
				// example, "||a.com" and "|a.com" both become "a.com", while "x|y" is unchanged.
				if (text.startsWith("||")) {
					text = text.substring(2);
				} else if (text.startsWith("|")) {
					text = text.substring(1);
				}
				ItemInfo str = new ItemInfo();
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
		if(group.size() == 0) return null;
		return group.toArray(new ItemInfo[group.size()]);
	}

    /**
     * Overwrites the file with each trimmed, non-blank text followed by CRLF. The " " blank slots
     * are dropped, so ["a.com", " ", "b.com"] is written as "a.com\r\nb.com\r\n".
     */
    private void saveRules(ItemInfo[] infos) {
    	File dir = getFilesDir();
    	BufferedWriter writer = null;
		try {
			File file = new File(dir + "/badhttpsdomain.txt");
			FileOutputStream fos = new FileOutputStream(file);
			writer = new BufferedWriter(new OutputStreamWriter(fos));
			for (ItemInfo item : infos) {
				if (item.text != null && !item.text.trim().isEmpty()) {
					writer.write(item.text.trim() + "\r\n");
				}
			}
			writer.close();
			// Reached only if the writes and close did not throw, so a failed save leaves the flag
			// unchanged.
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
	 * Every call after the first returns the same array, so screens that rely on it share one set
	 * of objects with onClick and saveRules.
	 */
	public ItemInfo[] getListData() {
        if (itemInfos != null)
        	return itemInfos;
		ArrayList<ItemInfo> domains = new ArrayList<ItemInfo>();
		// saved rules first, then 30 blank slots for new entries
		itemInfos = loadRules(0);
		if (itemInfos != null) {
			for (ItemInfo info : itemInfos) {
				domains.add(info);
			}
		}
		// A single space marks an empty slot. onClick tests for exactly " ", and saveRules skips
		// it because it trims to empty.
		for (int i = 0; i < 30; i ++) {
			ItemInfo item = new ItemInfo();
			item.value = 0;
			item.text = " ";
			domains.add(item);
		}
		itemInfos = new ItemInfo[domains.size()];
	    itemInfos = domains.toArray(itemInfos);
        return itemInfos;
	}

	private void showList() {
        try{
    		// The same array as itemInfos, so changes made through a ListEntry show up in what
    		// saveRules writes.
    		final ItemInfo[] infos = getListData();
    		final LayoutInflater inflater = getLayoutInflater();
			ArrayAdapter<ItemInfo> adapter = new ArrayAdapter<ItemInfo>(this, R.layout.domainitem, R.id.domainitemtext, infos) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = convertView;
					ListEntry entry = null;
					// A new row gets a fresh holder tagged on the row, the text view and the
					// button. A recycled row reuses its tag, and info is rebound below to the
					// current position.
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
					final ItemInfo item = infos[position];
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

	/**
	 * Reads the tag but takes no further action.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		final ItemInfo info = (ItemInfo)button.getTag();
		if (info == null) return;
    }

	@Override
	public void onClick(View v) {
		// Views without a ListEntry tag are ignored.
		final ListEntry entry = (ListEntry)v.getTag();
		if(entry == null) return;
		switch (v.getId()) {
		// The slot is blanked rather than removed, so the list length stays the same. The file is
		// then rewritten without that rule.
		case R.id.btDomainDelete:
			entry.info.text = " ";
			entry.info.value = 0;
			entry.text.setText(entry.info.text);
			saveRules(itemInfos);
			break;
		case R.id.domainitemtext:
            final AlertDialog dlg = new AlertDialog(this).builder(R.layout.setdomain);
            dlg.setTitle(getString(R.string.pleaseInputDomainName));
            dlg.setCancelable(false);
            dlg.setNegativeButton(getString(R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                	dlg.dismiss();
                }
            });
            final TextView textview = (TextView) dlg.getView().findViewById(R.id.domainText);
            // A blank slot shows an example as a hint; a filled slot pre-fills its current text
            // for editing.
            if (entry.info.text.equals(" ")) {
        		 textview.setHint("badbaddomain.com");
        	} else { 
        		 textview.setText(entry.info.text);
        	}
            dlg.setPositiveButton(getString(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(View v) {
					String domain = textview.getText().toString();
					// When the name is rejected, a toast is shown, the dialog stays open and
					// nothing is saved.
					if (!Utils.isValidDomainName(domain)) {
						Toast.makeText(BadHttpsDomain.this, getString(R.string.illegalDomainName), Toast.LENGTH_SHORT).show();
					} else {
						entry.info.text = domain;
						// An empty entry is turned back into the blank-slot marker so saveRules
						// skips it.
						if (entry.info.text.isEmpty()) {
							entry.info.text = " ";
							entry.info.value = 0;
						}
						entry.text.setText(entry.info.text);
						saveRules(itemInfos);
						dlg.dismiss();
					}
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
