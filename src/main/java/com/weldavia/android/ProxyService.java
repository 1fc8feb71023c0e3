package com.weldavia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.weldavia.IMainService;

/**
 * Keeps the filter running: starts the engine, loads the settings, writes config.bin and applies
 * the rules. It opens the menu on the floating button's tap and answers other apps through
 * IMainService.
 */
public class ProxyService extends Service {
	private static final String TAG = Utils.getTag(ProxyService.class);
	public static final String ACTION_SHOW_MENU = "com.weldavia.android.SHOW_MENU";
	public static final String ACTION_PROXY_STATE_CHANGED = "com.weldavia.android.PROXY_STATE_CHANGED";
	private static final String CHANNEL_ID = "filter";
	/** how often the database server is asked, 0.5 s apart, before the start is given up */
	private static final int SERVER_WAIT_TRIES = 60;

	/** one engine start at a time: AngelaClient keeps a single connection */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_SHOW_MENU.equals(intent.getAction()))
				startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			else
				startFilter();
		}
	};

	private final IMainService.Stub binder = new IMainService.Stub() {
		/** 1 for a host on the good-domain list, 0 for a URL holding one of the user's URL rules, else 1 */
		public int isUrlAllowed(String url) {
			File dir = getFilesDir();
			String host = Uri.parse(url).getHost();
			GoodDomain.ItemInfo[] good = GoodDomain.loadRules(0, dir);
			if (host != null && good != null) {
				for (GoodDomain.ItemInfo domain : good) {
					if (host.equals(domain.text) || host.endsWith("." + domain.text))
						return 1;
				}
			}
			GoodDomain.ItemInfo[] rules = BadUrl.loadRules(0, dir);
			if (rules != null) {
				for (GoodDomain.ItemInfo rule : rules) {
					if (url.contains(rule.text))
						return 0;
				}
			}
			return 1;
		}

		/** the user's words whose level is not 0, joined with "," */
		public String getCustomBadwords(String pkg) {
			StringBuilder words = new StringBuilder();
			GoodDomain.ItemInfo[] rules = BadWord.loadRules(5, getFilesDir());
			if (rules != null) {
				for (GoodDomain.ItemInfo rule : rules) {
					if (rule.value == 0)
						continue;
					if (words.length() > 0)
						words.append(',');
					words.append(rule.text);
				}
			}
			return words.toString();
		}
	};

	static void start(Context context) {
		Intent svc = new Intent(context, ProxyService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(svc);
		else
			context.startService(svc);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(ACTION_SHOW_MENU);
		filter.addAction(ACTION_PROXY_STATE_CHANGED);
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		startForeground(1, builder.setSmallIcon(R.drawable.float_window)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.filterRunning)).build());
		copyAssets();
		startFilter();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** copies each asset (appcfg.txt) that the files dir lacks */
	private void copyAssets() {
		String[] names;
		try {
			names = getAssets().list("");
		} catch (IOException e) {
			return;
		}
		byte[] buf = new byte[8192];
		for (String name : names) {
			File target = new File(getFilesDir(), name);
			if (target.exists())
				continue;
			try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			} catch (IOException e) {
				// not a file: the system's asset folders are listed too
				target.delete();
			}
		}
	}

	/** starts the engine off the main thread, then loads the settings and applies them */
	void startFilter() {
		worker.execute(new Runnable() {
			public void run() {
				AngelaClient client = (AngelaClient) getApplication();
				client.StartAngelaSvrAtBootTime();
				if (!client.isAngelaProcessExist())
					client.ExecuteAngela();
				int ret = client.QueryDbSysSetting(AngelaClient.sysSetting);
				for (int i = 0; ret < 0 && i < SERVER_WAIT_TRIES; i++) {
					Utils.AngelaSleep(500);
					ret = client.QueryDbSysSetting(AngelaClient.sysSetting);
				}
				if (ret < 0) {
					Log.e(TAG, "angelasvr does not answer: " + ret);
					return;
				}
				client.SaveConfig();
				AngelaDefine.AngelaApp[] apps = client.getApps();
				if (apps != null && !client.applyFilterRules(AngelaClient.sysSetting, apps))
					Log.w(TAG, "filter rules not applied (no root)");
			}
		});
	}
}
