package com.weldavia.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Setup guide shown as swipeable pages. The page list depends on the "manufacturer" and "set"
 * extras, which fall back to Build.MANUFACTURER and "wifi".
 */
public class GuideViewActivity extends Activity
{
	private ViewGroup main;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private ImageView imageView;
	private ImageView[] imageViews;

	private ViewGroup group;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView further down, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = getLayoutInflater();

		String manufacturer = null;
		String set = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			manufacturer = extras.getString("manufacturer");
			set = extras.getString("set");
		}
		if (manufacturer == null)
		{
			// A null manufacturer gets the oppo pages.
			manufacturer = Build.MANUFACTURER == null ? "oppo" : Build.MANUFACTURER;
		}
		if (set == null)
		{
			set = "wifi";
		}

		pageViews = new ArrayList<View>();

		// page shown first; brands that don't set it start at page 3
		int index = 3;
		// Any "set" containing "apn" selects the mobile-data pages. Every other value, including
		// an unexpected one, gets the Wi-Fi pages.
		if (set.contains("apn"))
		{
			// Matching is a substring test on the lowercased name, and the first branch that
			// matches wins, so branch order decides the pages.
			if (manufacturer.toLowerCase().contains("xiaomi"))
			{
				index = 1;

				pageViews.add(inflater.inflate(R.layout.item_xiaomi_mobi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_xiaomi_mobi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_xiaomi_mobi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_xiaomi_mobi_04, null));
			}else if (manufacturer.toLowerCase().contains("samsung"))
			{
				pageViews.add(inflater.inflate(R.layout.item_samsung_mobi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_samsung_mobi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_samsung_mobi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_samsung_mobi_04, null));
				pageViews.add(inflater.inflate(R.layout.item_samsung_mobi_05, null));
			}else if (manufacturer.toLowerCase().contains("meizu"))
			{
				index = 0;

				pageViews.add(inflater.inflate(R.layout.item_meizu_mobi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_meizu_mobi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_meizu_mobi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_meizu_mobi_04, null));
			}
			else if (manufacturer.toLowerCase().contains("vivo"))
			{
				index = 2;

				pageViews.add(inflater.inflate(R.layout.item_vivo_mobi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_mobi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_mobi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_mobi_04, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_mobi_05, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_mobi_06, null));
			}
			else if (manufacturer.toLowerCase().contains("tcl"))
			{
				// tcl and yulong share the same cp layouts.
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_04, null));
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_05, null));
			}else if (manufacturer.toLowerCase().contains("yulong"))
			{
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_04, null));
				pageViews.add(inflater.inflate(R.layout.item_cp_mobi_05, null));
			}
			else if (manufacturer.toLowerCase().contains("oppo"))
			{
				index = 2;

				pageViews.add(inflater.inflate(R.layout.item_oppo_mobi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_oppo_mobi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_oppo_mobi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_oppo_mobi_04, null));
				pageViews.add(inflater.inflate(R.layout.item_oppo_mobi_05, null));

			}
			else
			{
				index = 1;

				// The fallback brand starts with item_hw_01 in both modes, then adds its
				// mode-specific pages.
				pageViews.add(inflater.inflate(R.layout.item_hw_01, null));
				pageViews.add(inflater.inflate(R.layout.item_hw_apn_02, null));
				pageViews.add(inflater.inflate(R.layout.item_hw_apn_03, null));
				pageViews.add(inflater.inflate(R.layout.item_hw_apn_04, null));
				pageViews.add(inflater.inflate(R.layout.item_hw_apn_05, null));
				pageViews.add(inflater.inflate(R.layout.item_hw_apn_06, null));
			}

		}
		else
		{
			if (manufacturer.toLowerCase().contains("xiaomi"))
			{
				index = 0;

				pageViews.add(inflater.inflate(R.layout.item_xiaomi_wifi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_xiaomi_wifi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_xiaomi_wifi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_xiaomi_wifi_04, null));
			}
			else if (manufacturer.toLowerCase().contains("samsung"))
			{
				index = 1;

				pageViews.add(inflater.inflate(R.layout.item_samsung_wifi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_samsung_wifi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_samsung_wifi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_samsung_wifi_04, null));
				pageViews.add(inflater.inflate(R.layout.item_samsung_wifi_05, null));
			}
			else if (manufacturer.toLowerCase().contains("vivo"))
			{
				index = 1;

				pageViews.add(inflater.inflate(R.layout.item_vivo_wifi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_wifi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_wifi_03, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_wifi_04, null));
				pageViews.add(inflater.inflate(R.layout.item_vivo_wifi_05, null));
			}else if (manufacturer.toLowerCase().contains("meizu"))
			{
				index = 0;

				pageViews.add(inflater.inflate(R.layout.item_meizu_wifi_01, null));
				pageViews.add(inflater.inflate(R.layout.item_meizu_wifi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_meizu_wifi_03, null));
			}
			else if (manufacturer.toLowerCase().contains("oppo"))
			{
				index = 1;

				pageViews.add(inflater.inflate(R.layout.item_oppo_01, null));
				pageViews.add(inflater.inflate(R.layout.item_oppo_02, null));
				pageViews.add(inflater.inflate(R.layout.item_oppo_03, null));
				pageViews.add(inflater.inflate(R.layout.item_oppo_04, null));
				pageViews.add(inflater.inflate(R.layout.item_oppo_05, null));
			}
			else
			{
				index = 1;

				pageViews.add(inflater.inflate(R.layout.item_hw_01, null));
				pageViews.add(inflater.inflate(R.layout.item_hw_wifi_02, null));
				pageViews.add(inflater.inflate(R.layout.item_hw_wifi_03, null));
			}

		}

		// There is one indicator dot per page. onPageSelected indexes this array by page position,
		// so its length must equal pageViews.size().
		imageViews = new ImageView[pageViews.size()];

		main = (ViewGroup) inflater.inflate(R.layout.guide, null);
		group = (ViewGroup) main.findViewById(R.id.viewGroup);
		viewPager = (ViewPager) main.findViewById(R.id.guidePages);

		// Shrinks the pager to 85% around its centre, the default pivot.
		viewPager.setScaleX(0.85f);
		viewPager.setScaleY(0.85f);

		for (int i = 0; i < pageViews.size(); i++)
		{
			imageView = new ImageView(GuideViewActivity.this);
			// The size is in raw pixels, not dp, so each dot is 9x9 px on every screen.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(9, 9));
			imageView.setPadding(20, 0, 20, 40);
			imageViews[i] = imageView;
			if (i == 0)
			{
				imageViews[i].setBackgroundResource(R.drawable.page_now);
			}
			else
			{
				imageViews[i].setBackgroundResource(R.drawable.page);
			}

			group.addView(imageViews[i]);
		}

		float density = 1;
		// With density fixed at 1, this lifts the dot row by exactly 30 px.
		group.setY(-30 * density);

		setContentView(main);

		// setCurrentItem does nothing while no adapter is set, so it must come after setAdapter.
		// The listener is attached first so the start page can update the dots.
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		viewPager.setCurrentItem(index, true);

		Toast.makeText(GuideViewActivity.this, getString(R.string.slideFinger), Toast.LENGTH_LONG).show();

	}

	private String ToString(int id)
	{
		return null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Serves the pages inflated in onCreate. The View itself is the key returned for each
	 * position, so no page is ever inflated twice.
	 */
	class GuidePageAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return pageViews.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		/**
		 * The view is removed from the pager but kept in pageViews, so it is reused when the page
		 * is instantiated again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		/**
		 * No adapter state is saved, so the pager does not restore pages after recreation.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		/**
		 * This is correct only because instantiateItem returns the page View as its key.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		/**
		 * Marks the dot at position as current and every other dot as plain.
		 */
		@Override
		public void onPageSelected(int position)
		{
			for (int i = 0; i < imageViews.length; i++)
			{
				imageViews[position].setBackgroundResource(R.drawable.page_now);

				if (position != i)
				{
					imageViews[i].setBackgroundResource(R.drawable.page);
				}
			}

		}

	}

	/**
	 * The public signature with a View argument matches an android:onClick handler.
	 */
	public void onReturn(View v)
	{
		finish();
	}
}
