/*
 * A home-screen widget provider whose shared timer, restarted on each update, keeps ProxyService
 * running. On each tick it also shows the latest result of LogView.GetLogNumber with a time stamp.
 * The timer is static, so every widget instance shares one schedule, and onDisabled cancels it
 * when the last widget goes away.
 */
package com.weldavia.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DesktopWidget extends AppWidgetProvider {
    // one timer for all updates: a new update replaces the running one
    private static Timer timer;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Stops the ticks once no widget instance remains.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Every update cancels the running timer and schedules one that first fires after 60 seconds
     * and then every 60 seconds. Each tick restarts the proxy service if it is not running and
     * refreshes the widget text.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (timer != null)
            timer.cancel();
        timer = new Timer();
 
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ComponentName componentName = new ComponentName(context
                        .getApplicationContext(), DesktopWidget.class);
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_ui);
              if (!AngelaClient.isServiceRunning(context)) {
				Intent svc = new Intent(context, ProxyService.class);
				// From API 26 on, a service started from the background must be started as a
				// foreground service.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					context.startForegroundService(svc);

				}
				else
					context.startService(svc);
			}
              
              
            
               
               String  info = null;
               try{
                // A numeric result is shown as a count, so "12" becomes the blocked string, 12,
                // then the messages string. Any other text is shown as it is and triggers a
                // PROXY_STATE_CHANGED broadcast asking for a state check. Any other exception
                // replaces the text with the unknown-error string.
                info= LogView.GetLogNumber(context);
               
            	  try{
	         			Integer.parseInt(info);
	         			info= context.getString(R.string.blocked) +" "+ info+" "+ context.getString(R.string.messages);
	         		}catch(NumberFormatException e){
	         			Intent intent = new Intent("com.weldavia.android.PROXY_STATE_CHANGED");
	         			intent.putExtra("msg", "check state");
	         			context.sendBroadcast(intent);
	         		}
            	   

               }catch( Exception e){
            	   info = context.getString(R.string.unknownError);
               }
                // The local time in yyyy-MM-dd HH:mm:ss is put before the text, so the widget
                // shows when the last tick ran.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = sdf.format(new Date());

                remoteViews.setTextViewText(R.id.tvTitle, time+" : "+info);
                appWidgetManager.updateAppWidget(componentName, remoteViews);
            }
        },  60000,60000);

}

    public void showName(Context context) {
 
        // Shows a short toast with a fixed label.
        Toast.makeText(context, "奇式网盾的插件", Toast.LENGTH_SHORT).show();
    }
}
