/*
 * A service that keeps a small draggable button in an overlay window for as long as it lives.
 * createFloatView builds the window parameters, adds the layout and wires the button. Dragging
 * moves the window by updating the shared wmParams, and a short tap sends a SHOW_MENU broadcast
 * carrying the current time. onDestroy removes the window.
 */
package com.weldavia.android;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class FloatViewService extends Service {
	private static final String TAG = "FloatViewService";

	private WindowManager mWindowManager;
	private LinearLayout mFloatLayout;

	private ImageButton mFloatView;

	private WindowManager.LayoutParams wmParams;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		createFloatView();
	}

	@SuppressLint("InflateParams")
	private void createFloatView() {

		wmParams = new WindowManager.LayoutParams();

		mWindowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);

		try {
			// Overlay type by API level: 26 and up uses TYPE_APPLICATION_OVERLAY, 25 uses
			// TYPE_PHONE, 19 to 24 use TYPE_TOAST, and older versions use TYPE_SYSTEM_ALERT.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
				wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			} else {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
					wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
				else
					wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}
		} catch (Exception e) {
			wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		}
		

		wmParams.format = PixelFormat.RGBA_8888;

		// Not focusable, so key input keeps going to the window underneath.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		// Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
		// the drag code relies on.
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;

		wmParams.x = 0;
		wmParams.y = 0;

		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		mFloatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.alert_window_menu, null);

		mWindowManager.addView(mFloatLayout, wmParams);

		mFloatView = (ImageButton) mFloatLayout.findViewById(R.id.alert_window_imagebtn);

		// Measuring without limits fills in the measured size that ACTION_MOVE uses before any
		// layout pass has run.
		mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		mFloatView.setOnTouchListener(new View.OnTouchListener() {

			// A press shorter than this counts as a tap.
			private static final long MAX_MILLI_TREAT_AS_CLICK = 150L;
			long mPressDownTime = 0;
			long mPressUpTime = 0;
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPressDownTime = System.currentTimeMillis();
						mFloatView.setBackgroundResource(R.drawable.float_window_light);
						break;
					case MotionEvent.ACTION_UP:
						mPressUpTime = System.currentTimeMillis();
						// a short press is left to the click listener
						if (mPressUpTime - mPressDownTime < MAX_MILLI_TREAT_AS_CLICK) {
							mFloatView.setBackgroundResource(R.drawable.float_window);
							return false;
						}else{
							mFloatView.setBackgroundResource(R.drawable.float_window);
						
						}	
						// Returning true for a longer press, such as the end of a drag, keeps the
						// button from handling the release, so no click fires. A press held 100 ms
						// clicks; one held 200 ms does not.
						return true;

					case MotionEvent.ACTION_MOVE:
						// Puts the button's centre 24 pixels left of and above the finger: with
						// rawX 300 and a measured width of 96, x = 300 - 48 - 24 = 228.
						wmParams.x = (int)event.getRawX()-mFloatView.getMeasuredWidth()/2-24;
						wmParams.y = (int)event.getRawY()-mFloatView.getMeasuredHeight()/2-24;

						mWindowManager.updateViewLayout(mFloatLayout, wmParams);
						return true;
				}
				return false;
			}
		});

		mFloatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				sendBroadcast(new Intent("com.weldavia.android.SHOW_MENU").
						putExtra("time", System.currentTimeMillis()));
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFloatLayout != null) {

			// Takes down the overlay window added in createFloatView.
			mWindowManager.removeView(mFloatLayout);
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind to this service.
		return null;
	}
}
