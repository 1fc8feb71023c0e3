/*
 * Lets the user edit a list of words, each with a level, stored in the app's files directory as
 * one word per line with an optional "-level" suffix. getListData loads the saved words once
 * through loadRules into the static itemInfos array and appends blank slots, and showList binds
 * that array to the list, colouring each row by level. onClick edits or clears the entry held in a
 * row's ListEntry tag, changing the shared array in place. Every change rewrites the whole array
 * through saveRules. Several edits are refused while angelaClient.checkIfLocked reports true.
 */
package com.weldavia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class BadWord extends Activity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {

	private final static String TAG = Utils.getTag(BadWord.class);
	

	
	/**
	 * Shared cache of the list rows, blank slots included. It is static, so it outlives this
	 * activity and is read from disk only when getListData finds it null. The rows edited in
	 * onClick are these same objects, and saveRules writes this array.
	 */
	public static GoodDomain.ItemInfo[] itemInfos = null;
	private ListView listview = null;
	private boolean dirty = false;
	
	AngelaClient angelaClient ;
	/**
	 * Static so the hint dialog's button listener can reach it; onCreate sets it before
	 * showHintDialog can run.
	 */
	static SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.CustomTitleTheme);		
		super.onCreate(savedInstanceState);
		angelaClient = (AngelaClient)getApplication();
		try {
			// The custom title bar with its back button is set only above API 10; older versions
			// get the plain layout without it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				setContentView(R.layout.domain);
				this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
				TextView textview = (TextView) findViewById(R.id.Titletext);
				textview.setText(getString(R.string.qishiwangdun)+"  "+getString(R.string.text_userbadword));
				Button backButton = (Button) findViewById(R.id.TitleBackBtn);			
				backButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						BadWord.this.finish();
					}					
				});			
				((Button) findViewById(R.id.TitleMoreBtn)).setVisibility(View.INVISIBLE);
			} else {
				setContentView(R.layout.domain);
	
			}

		} catch (Exception e) {
			Log.e(TAG, "onCreate", e);

		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The hint comes back on every create until its button stores 1 under this key.
		if (prefs.getInt("DontHintTableEditHelp", 0) == 0) {
			showHintDialog();
		}
	}

	void showHintDialog() {
		final AlertDialog dlg = new AlertDialog(this).builder(R.layout.view_alertdialog);
		dlg.setTitle(getString(R.string.hint));
		dlg.setMsg(getString(R.string.addNewWord));
		dlg.setNegativeButton(getString(R.string.ok), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
		// Looked up once and kept; showList needs it, and onPause clears its adapter.
		if (listview == null)
			listview = (ListView) findViewById(R.id.DomainListview);
		try{
			showList(); 
		}catch( Exception e){
			Log.e(TAG, "onResume", e);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detaches the adapter so that the next onResume rebuilds it from itemInfos.
		listview.setAdapter(null);
	}

	/**
	 * Reads userbadwords.txt from dir as GBK, skips blank lines and returns one ItemInfo per
	 * remaining line, or null when nothing was read, such as when the file is missing. Lines are
	 * split on "-", and only exactly two parts set the value: "word-49" gives text "word" and
	 * value 49. "word", "word-x" (the parse fails and is logged) and "a-b-c" (text "a") keep the
	 * value level.
	 */
	static public GoodDomain.ItemInfo[] loadRules(int level, File dir) {
		ArrayList<GoodDomain.ItemInfo> ruleList = new ArrayList<GoodDomain.ItemInfo>();
		BufferedReader br = null;
		try {
			FileInputStream instream = new FileInputStream(dir + "/userbadwords.txt");
			br = new BufferedReader(new InputStreamReader(instream, "GBK"));
			String badString = null;
			while ((badString = br.readLine()) != null) {

				badString = badString.trim();
				if (badString.length() == 0)
					continue;
				GoodDomain.ItemInfo rule = new GoodDomain.ItemInfo();
				System.out.println(badString);
				String[] domain_value = badString.split("-");
				rule.value = level;
				if(domain_value.length==2){
					try{
						rule.value = Integer.parseInt(domain_value[1]);
					}catch(Exception e){
						Log.e(TAG, "loadBadwordFailed", e);
					}
				}
				rule.text = domain_value[0];
				ruleList.add(rule);
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
			}
		}

		if (ruleList.size() != 0) {

			return ruleList.toArray(new GoodDomain.ItemInfo[ruleList.size()]);
		}
		return null;
	}

	/**
	 * Each entry whose text is not blank is written as its trimmed text, plus "-value" unless the
	 * value is 5, the level getListData passes to loadRules, so a level-5 word round-trips as bare
	 * text. The lines go first to userbadwords-utf8.txt after a UTF-8 byte order mark, then to
	 * userbadwords.txt in GBK, the file loadRules reads. Rows whose text is " " are skipped, so a
	 * cleared row drops out of both files.
	 */
	private void saveRules(GoodDomain.ItemInfo[] words) {
		File dataDir = getFilesDir();
		BufferedWriter writer = null;
		OutputStreamWriter streamWriter = null;
		FileOutputStream fileOutputStream = null;
		try {
			File updateFile = new File(dataDir + "/userbadwords-utf8.txt");
			fileOutputStream = new FileOutputStream(updateFile);
			// UTF-8 byte order mark
			byte[] b = {(byte) 0xef,(byte)0xbb,(byte)0xbf };
			fileOutputStream.write(b);
			streamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
			writer = new BufferedWriter(streamWriter);
			for (GoodDomain.ItemInfo word : words) {
				if (word.text == null || word.text.trim().isEmpty() )
					continue;
				writer.write(word.text.trim());
				if (word.value != 5) {
					writer.write("-" + String.valueOf(word.value));
				}
				writer.write("\r\n");
			}
			// The first writer is closed and its references dropped before the GBK file is opened.
			writer.close();
			writer = null;
			streamWriter = null;
			fileOutputStream = null;
			updateFile = new File(dataDir + "/userbadwords.txt");
			fileOutputStream = new FileOutputStream(updateFile);
			streamWriter = new OutputStreamWriter(fileOutputStream, "GBK");
			writer = new BufferedWriter(streamWriter);
			for (GoodDomain.ItemInfo word : words) {
				if (word.text == null || word.text.trim().isEmpty() )
					continue;
				writer.write(word.text.trim());
				if (word.value != 5) {
					writer.write("-" + String.valueOf(word.value));
				}
				writer.write("\r\n");
			}
			writer.close();

			AngelaClient.needRestart = true;			

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns the cached array once it has been built. Otherwise the saved words come first,
	 * followed by 30 blank slots with text " " and value 5, so 4 saved words give 34 rows. Slots
	 * are added only here, so no new ones appear while the cache exists.
	 */
	public GoodDomain.ItemInfo[] getListData(){
		if(itemInfos!=null)
			return itemInfos;
		ArrayList<GoodDomain.ItemInfo> tmplist = new ArrayList<GoodDomain.ItemInfo>();
		itemInfos = loadRules(5,getFilesDir());
		if(itemInfos!=null){
			for(GoodDomain.ItemInfo info:itemInfos){
				tmplist.add(info);
			}
		}
		// empty slots the user can fill in
		for (int i = 0; i < 30; i++) {
			GoodDomain.ItemInfo item = new GoodDomain.ItemInfo();
			item.value = 5;
			// A single space marks a slot as blank: onClick tests for exactly " ", and saveRules
			// skips it.
			item.text=" ";
			
			tmplist.add(item);
		}
		
		itemInfos = new GoodDomain.ItemInfo[tmplist.size()];
		itemInfos = tmplist.toArray(itemInfos);
		return itemInfos;
		
	}
	private void showList() {
		try {
			
			GoodDomain.ItemInfo[] itemInfos= getListData() ;
			
			final LayoutInflater inflater = getLayoutInflater();
			// Rows reuse convertView and keep their ListEntry in the view tag. The text view and
			// the delete button carry the same ListEntry, so onClick can find the row from either
			// one.
			ArrayAdapter<GoodDomain.ItemInfo> adapter = new ArrayAdapter<GoodDomain.ItemInfo>(this, R.layout.domainitem, R.id.domainitemtext, itemInfos) {

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					final ListEntry listEntry;
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.domainitem, parent, false);
						listEntry = new ListEntry();
						listEntry.text = (TextView) convertView.findViewById(R.id.domainitemtext);
						convertView.setTag(listEntry);
						listEntry.text.setTag(listEntry);
						listEntry.imgBt = (ImageButton) convertView.findViewById(R.id.btDomainDelete);
						listEntry.imgBt.setTag(listEntry);

					} else {
						listEntry = (ListEntry) convertView.getTag();
					}
					// The entry points at the array element itself, so edits made through
					// listEntry.info change itemInfos directly.
					final GoodDomain.ItemInfo itemInfo = itemInfos[position];
					try{
					listEntry.info = itemInfo;
					listEntry.text.setText(itemInfo.text);
					// Colour by level: 0 gets one colour, any other value below 10 a second one,
					// and 10 and above red. For example, 5 falls in the second group and 49 in the
					// last.
					if(listEntry.info.value==0){
						listEntry.text.setTextColor(0xff04B804);
					}else if( listEntry.info.value<10){
						listEntry.text.setTextColor(0xff606060);
					}else{
						listEntry.text.setTextColor(Color.RED);
					}
					}catch (Exception e ){
						Log.e(TAG, " ", e);
					}
					return convertView;					

				}

			};

			listview.setAdapter(adapter);

		} catch (Exception e) {
			Log.e(TAG, " ", e);

		}
	}

	/**
	 * Holder kept in each row's view tag; getView replaces the initial empty info with the array
	 * element.
	 */
	private static class ListEntry {
		public TextView text;
		public GoodDomain.ItemInfo info = new GoodDomain.ItemInfo();
		public ImageButton imgBt;

		ListEntry() {
			this.info.text = "";
			this.info.value = 0;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		GoodDomain.ItemInfo info = (GoodDomain.ItemInfo) buttonView.getTag();
		if (info == null)
			return;
	}

	@Override
	public void onClick(final View view) {
		// Expects a ListEntry tag as getView sets it; views without one are ignored.
		final ListEntry listEntry = (ListEntry) view.getTag();
		if (listEntry == null)
			return;
		int id = view.getId();
		if (id == R.id.domainitemtext) {
			// Editing a saved word needs the lock to be off, but a blank slot can be filled either
			// way.
			if ( !listEntry.info.text.equals(" ")) {
				if(angelaClient.checkIfLocked(this)){
					Toast.makeText(this, getString(R.string.locked), Toast.LENGTH_SHORT).show();
					return;
				}
			
			}
			final AlertDialog dlg = new AlertDialog(this).builder(R.layout.setbadword);
			dlg.setTitle(getString(R.string.pleaseInputBadWord));
			dlg.setCancelable(false);
			dlg.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			 View dialogView = dlg.getView();
			 final TextView textview = (TextView)dialogView.findViewById(R.id.domainText);
			 final RadioButton mRadioPure = (RadioButton)dialogView.findViewById(R.id.rbtPure);
			 final RadioButton mRadioBad = (RadioButton)dialogView.findViewById(R.id.rbtBad);
			 final RadioButton mRadioEvil = (RadioButton)dialogView.findViewById(R.id.rbtEvil); 
			 final RadioGroup mRadioGroup = (RadioGroup)dialogView.findViewById(R.id.rgBadword);
			 
			 // The radio choice follows the stored value as the row's colour does: 0 is pure, below
			 // 10 is bad, anything else is evil.
			 if(listEntry.info.value==0){
				 mRadioPure.setChecked(true);
			 }else if(listEntry.info.value<10){
				 mRadioBad.setChecked(true);
			 }else{
				 mRadioEvil.setChecked(true);
			 }
			 
			 mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				 public void onCheckedChanged(RadioGroup arg0, int id) {
					 if (id == mRadioPure.getId()) {
						 // While locked, choosing pure is undone and bad is selected instead.
						 if(angelaClient.checkIfLocked(BadWord.this)){
								Toast.makeText(BadWord.this, getString(R.string.locked), Toast.LENGTH_SHORT).show();
								mRadioPure.setChecked(false);
								mRadioBad.setChecked(true);
								mRadioEvil.setChecked(false);
								return;
						 }else{
							 mRadioPure.setChecked(true);
							 mRadioBad.setChecked(false);
							 mRadioEvil.setChecked(false);
							 
						 }
					 }else if(id == mRadioBad.getId()){
						 mRadioPure.setChecked(false);
						 mRadioBad.setChecked(true);
						 mRadioEvil.setChecked(false);
					 }else if(id ==mRadioEvil.getId()){
						 mRadioPure.setChecked(false);
						 mRadioBad.setChecked(false);
						 mRadioEvil.setChecked(true);
					 }
				}
			});
			if (listEntry.info.text.equals(" ")) {
				textview.setHint(getString(R.string.inputWord));
			} else {
				textview.setText(listEntry.info.text);
			}

			dlg.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {

				public void onClick(View v) {
					String text = textview.getText().toString().trim();
					// Each failed check returns before dismiss, so the dialog stays open. "-"
					// would clash with the file's word-level separator, and whitespace-only input
					// is caught by the empty check because it has been trimmed.
					if(text.length()>32){
						Toast.makeText(BadWord.this, getString(R.string.wordTooLong), Toast.LENGTH_SHORT).show();
						return;						
					}
					if(text.contains("-")){
						Toast.makeText(BadWord.this, getString(R.string.illegalWord), Toast.LENGTH_SHORT).show();
						return ;
					}
					if(text.contains(",")){
						Toast.makeText(BadWord.this, getString(R.string.illegalWord), Toast.LENGTH_SHORT).show();
						return ;
					}
					if(text.contains("，")){
						Toast.makeText(BadWord.this, getString(R.string.illegalWord), Toast.LENGTH_SHORT).show();
						return ;
					}
					if(text.length()==0){
						Toast.makeText(BadWord.this, getString(R.string.pleaseInputWord), Toast.LENGTH_SHORT).show();
						return ;
					}
					listEntry.info.text = text;
					
					if (listEntry.info.text.isEmpty()) {
						listEntry.info.text = " ";
						listEntry.info.value = 0;	
					}	else if( mRadioPure.isChecked()){
						// Levels written: pure 0, bad 5, evil 49, each with the row colour getView
						// would pick for it.
						listEntry.info.value = 0;
						listEntry.text.setTextColor(0xff04B804);						
					}else if(mRadioBad.isChecked()){
						listEntry.info.value = 5;
						listEntry.text.setTextColor(0xff606060);
					}else if( mRadioEvil.isChecked()){
						listEntry.info.value = 49;
						listEntry.text.setTextColor(Color.RED);
					}
					listEntry.text.setText(listEntry.info.text);			
					dlg.dismiss();
					saveRules(itemInfos);
				}

			});
			dlg.show();
		}else if (id == R.id.btDomainDelete) {
			// Clearing a level-0 word is allowed while locked; clearing any other level needs the
			// lock off.
			if(listEntry.info.value!=0 && angelaClient.checkIfLocked(this)){
				Toast.makeText(this, getString(R.string.locked), Toast.LENGTH_SHORT).show();
				return;
			}
			// A cleared row becomes a blank slot with value 0 and drops out of the files on save.
			listEntry.info.text = " ";
			listEntry.info.value = 0;
			listEntry.text.setText(listEntry.info.text);		
			saveRules(itemInfos);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
}
