/*
 * Shows an editable list of domain entries kept one per line in gooddomain.txt under the app's
 * files directory. getListData loads the file once into the static itemInfos cache and pads it
 * with blank slots, and showList binds that array to the ListView through a view-holder adapter.
 * onClick edits the shared array elements in place, either clearing a row or setting it from a
 * dialog, and then saveRules rewrites the whole file from the array and sets
 * AngelaClient.needRestart. A one-time hint dialog appears on creation until its OK button stores
 * a flag in the default preferences.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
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
import java.util.List;

public class GoodDomain extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * One list row. text holds the domain, or a single space for an empty slot. toString returns
	 * text so the ArrayAdapter's default rendering shows it.
	 */
	public final static class ItemInfo {
		public String text;
		public int value;

		@Override
		public String toString() {
			return text;
		}
	}


	private final static String TAG = Utils.getTag(GoodDomain.class);
	private ListView listview = null;
	/**
	 * Static cache shared by every instance of this screen. getListData fills it once, and onClick
	 * edits its elements in place, so it outlives the activity and saveRules always writes from
	 * it.
	 */
	public static ItemInfo itemInfos[] = null;
	private boolean dirty = false;

	static SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.CustomTitleTheme);
		super.onCreate(savedInstanceState);

		try {
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				setContentView(R.layout.domain);

				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
				TextView tv = (TextView) findViewById(R.id.Titletext);
				tv.setText(getString(R.string.qishiwangdun) + "  " + getString(R.string.text_gooddomain));

				Button back = (Button) findViewById(R.id.TitleBackBtn);
				back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
				Button more = (Button) this.findViewById(R.id.TitleMoreBtn);

				more.setVisibility(View.INVISIBLE);
			}else{
				setContentView(R.layout.domain);	
			}
		} catch (Exception e) {
			Log.e(TAG, "oncreate", e);
		}
		// Kept in a static field so the hint dialog's click handler can write the flag that this
		// check reads.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//显示提示
		if(prefs.getInt("DontHintTableEditHelp", 0) == 0) {
			showHintDialog();
		}
	}

	/**
	 * Pressing OK stores DontHintTableEditHelp as 1, so later onCreate calls skip the hint.
	 */
	void showHintDialog() {
		final AlertDialog dlg = new AlertDialog(this).builder(R.layout.view_alertdialog);
		dlg.setTitle(getString(R.string.hint));
		dlg.setMsg(getString(R.string.addNewDomain));
		dlg.setNegativeButton(getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//保存不再提示信息
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("DontHintTableEditHelp", 1);
				editor.commit();

				dlg.dismiss();
			}

		});
		dlg.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The ListView is looked up lazily. If the layout has no such view, for example because
		// setContentView failed in onCreate's catch, nothing is listed.
		if (listview == null) {
			listview = (ListView) findViewById(R.id.DomainListview);
			if (listview == null) {
				return;
			}
		}

		// Each resume builds a fresh adapter, which pairs with onPause detaching the old one.
		try {
			showList();
		} catch (Exception e) {
			Log.e(TAG, "onResume", e);
		}

	}

	// Detach the adapter from the list view while paused.
	@Override
	protected void onPause()
	{
		super.onPause();
		listview.setAdapter(null);
	}


	/**
	 * View holder for one row, stored as the tag of the row, its text and its delete button. This
	 * lets onClick get from the tapped view back to the row's ItemInfo.
	 */
	private static class ListEntry {
		public ItemInfo info = new ItemInfo();
		public TextView text;
		public ImageButton imgBt;

		ListEntry() {
			info.text = "";
			info.value = 0;
		}
	}

	/**
	 * Reads dir/gooddomain.txt line by line, trims each line, skips blank ones and gives every
	 * entry the same value, start. For example, a file holding "a.com", an empty line and " b.com
	 * " yields two entries. Returns null when the file is missing or has no non-blank lines. A
	 * read error after some lines returns what was read so far.
	 */
	public static ItemInfo[] loadRules(int start, File dir) {
		File file = null;
		BufferedReader in = null;
		List<ItemInfo> rules = new ArrayList<ItemInfo>();
		try {
			int value = start;
			file = new File(dir + "/gooddomain.txt");
			String line;
			in = new BufferedReader(new FileReader(file));
			while ((line = in.readLine()) != null) {
				System.out.println(line);
				ItemInfo itemInfo = new ItemInfo();
				itemInfo.value = value;
				itemInfo.text = line.trim();
				if (itemInfo.text.length() > 0) rules.add(itemInfo);
			}
			in.close();
			in = null;
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		if (rules.size() == 0) return null;
		return rules.toArray(new ItemInfo[rules.size()]);
	}

	/**
	 * Overwrites the file with every entry whose trimmed text is non-empty, in list order, each
	 * followed by CRLF. Blank " " slots and cleared rows are therefore dropped from the file.
	 */
	private void saveRules(ItemInfo[] rules) {
		BufferedWriter writer;
		File dir = this.getFilesDir();
		FileOutputStream fos=null;
		writer = null;
		try {
			File file = new File(dir + "/gooddomain.txt");
			fos = new FileOutputStream(file);
			writer= new BufferedWriter(new OutputStreamWriter(fos));
			for (ItemInfo info : rules) {
				if (info.text == null || info.text.trim().isEmpty()) continue;
				writer.write(info.text.trim() + "\r\n");
			}
			writer.close();
			writer = null;
			// Set only after the write and close both succeeded. An IOException skips it.
			AngelaClient.needRestart = true;
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the cached array if one exists. Otherwise it loads the file and appends blank slots,
	 * so later calls see the same edited objects.
	 */
	public ItemInfo[] getListData() {
		if (itemInfos != null) return itemInfos;

		List<ItemInfo> rules = new ArrayList<ItemInfo>();
		itemInfos = loadRules(0, this.getFilesDir());
		if (itemInfos != null) {
			for (ItemInfo info : itemInfos) {
				rules.add(info);
			}
		}
		// Append blank slots: 30 normally, or enough to reach 200 once there are 180 or more entries
		final int count=(itemInfos==null || itemInfos.length==0)?30: (itemInfos.length >= 180 ?(200 - itemInfos.length): 30);

		// Worked counts: 10 loaded entries get 30 blanks, giving 40 rows. 185 entries get 15,
		// giving 200 rows. 250 entries give a count of -50, so the loop is skipped and 250 rows
		// remain.
		for (int i = 0; i <count ; i++) {
			ItemInfo info = new ItemInfo();
			info.value = 0;
			// A single space rather than an empty string marks an empty slot. onClick checks for
			// it to show a hint, and saveRules drops it because it trims to empty.
			info.text = " ";
			rules.add(info);
		}
		itemInfos = new ItemInfo[rules.size()];
		itemInfos = rules.toArray(itemInfos);
		return itemInfos;
	}

	private void showList() {
		try {
			final ItemInfo data[] = getListData();

			final LayoutInflater inflater = getLayoutInflater();
			ArrayAdapter<ItemInfo> adapter = new ArrayAdapter<ItemInfo>(this, R.layout.domainitem, R.id.domainitemtext, data) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ListEntry holder;
					// New rows are inflated once and tagged with their holder. Recycled rows reuse
					// that holder through getTag.
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.domainitem, parent, false);
						holder = new ListEntry();
						holder.text = (TextView) convertView.findViewById(R.id.domainitemtext);
						convertView.setTag(holder);
						holder.text.setTag(holder);
						holder.imgBt=(ImageButton) convertView.findViewById(R.id.btDomainDelete);
						holder.imgBt.setTag(holder);
					} else {
						holder  = (ListEntry)convertView.getTag();
					}

					ItemInfo item = data[position];
					try {
						// Rebinding holder.info to the array element on every call means onClick
						// edits itemInfos itself, which saveRules then writes out.
						holder.info = item;
						holder.text.setText(item.text);
					} catch (Exception e) {
						Log.e(TAG, "getView", e);
					}
					return convertView;
				}
			};
			listview.setAdapter(adapter);
		} catch (Exception e) {
			Log.e(TAG, " ", e);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final ItemInfo info = (ItemInfo) (buttonView.getTag());
		if (info == null) return;
	}

	// The delete button clears an entry; tapping an entry's text opens an edit dialog.
	@Override
	public void onClick(View v) {
		// getView tags the text view and the delete button with the row's ListEntry. Views without
		// such a tag are ignored.
		final ListEntry entry = (ListEntry)v.getTag();
		if(entry==null) return;
		final int id=v.getId();
		switch (id){
			case R.id.btDomainDelete:
				// Clearing turns the row back into the blank marker. saveRules then leaves it out
				// of the file, while the row stays in the list.
				entry.info.text=" ";
				entry.info.value=0;

				entry.text.setText(entry.info.text);
				saveRules(itemInfos);
				break;
			case R.id.domainitemtext:
				final AlertDialog dlg = new AlertDialog(this).builder(R.layout.setdomain);
				dlg.setTitle(getString(R.string.pleaseInputDomainName));
				dlg.setCancelable(false);
				dlg.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();

					}

				});
				final TextView textview=(TextView)dlg.getView().findViewById(R.id.domainText);
				// A blank slot gets an example hint rather than a prefilled space.
				if (entry.info.text.equals(" "))
					textview.setHint("taobao.com");
				else
					textview.setText(entry.info.text);
				dlg.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String strDomain=textview.getText().toString();
						// Invalid input shows a toast and returns without dismissing, so the
						// dialog stays open for correction.
						if(! Utils.isValidDomainName(strDomain))
						{
							Toast.makeText(GoodDomain.this, GoodDomain.this.getString(R.string.illegalDomainName), Toast.LENGTH_SHORT).show();
							return;
						}
						entry.info.text=strDomain;
						// If the validator lets an empty string through, it is stored as the blank
						// marker instead.
						if (entry.info.text.isEmpty()) {
							entry.info.text = " ";
							entry.info.value=0;
						}
						entry.text.setText(entry.info.text);
						dlg.dismiss();
						// Every confirmed edit rewrites the whole file from the shared array.
						saveRules(itemInfos);
					}

				});
				dlg.show();


				break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
