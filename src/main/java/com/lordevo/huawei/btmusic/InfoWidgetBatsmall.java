/*
 * Draws a small battery widget that shows the stored device battery percentage as text and as a
 * bar, using the same theme choice as the main widget. Tapping the battery text registers
 * levelReceiver for "mag.com.battery.Level" broadcasts and starts BatteryBTService for the stored
 * device address. The receiver then shows request progress (btMessage 7577) and the final level
 * (btMessage 7576). Values are shared through default preferences (levelBT, startwidget, keystart)
 * and static fields. canStart starts true and this class only ever clears it.
 */
package com.lordevo.huawei.btmusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;

import java.util.Timer;
import java.util.TimerTask;

public class InfoWidgetBatsmall extends AppWidgetProvider {

	public static boolean canStart = true;

	private static String headName;
	protected static String headAddress;

	private static String actionSetting = "ActionReceiversmSetting";
	private static String actionTimer = "ActionReceiversmTimer";
	private static String actionBarety = "ActionReceiversmBarety";

	/**
	 * Stored as levelBT. The values 110 (the default when the key is absent) and -1 are shown as
	 * "??" with an empty bar.
	 */
	protected static int batteryLevel;
	
	/**
	 * When nonzero, the next updateWidgets leaves the level text and bar alone and resets this to
	 * 0. A battery request sets it to 120, but only zero versus nonzero matters.
	 */
	protected static int skipLevelDraw = 0;

	protected int batteryProgress;

	/**
	 * Only the name, the address and levelBT are kept in fields here.
	 */
	private static void loadPreferences(Context context) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		headName = preferences.getString("btHeadName", "..."); 
		headAddress = preferences.getString("btHeadAddress", "00:11:67:12:08:3B");
		batteryLevel = preferences.getInt("levelBT", 110);
		preferences.getBoolean("connectHeadset", false);
		preferences.getBoolean("connectPhone", false);

	}

	public static void updateWidgets(final Context context) {

		try {

			loadPreferences(context);

			ComponentName thisWidget = new ComponentName(context,
					InfoWidgetBatsmall.class);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			RemoteViews update = new RemoteViews(context.getPackageName(),
					R.layout.widgetsmall);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			MainActivity.themeIndex = preferences.getInt(
					"mytheme", 0);

			// Theme indexes 0 and 3 get the dark background with light text, as in InfoWidget.
			if (MainActivity.themeIndex == 0 | MainActivity.themeIndex == 3) {

				update.setInt(R.id.relativclick, "setBackgroundResource",
						R.drawable.custom_dwidget);

				 update.setTextColor(R.id.textProcent, Color.argb(250, 240,
						240, 240));


			} else {

				update.setInt(R.id.relativclick, "setBackgroundResource",
						R.drawable.custom_button_wd);

				 update.setTextColor(R.id.textProcent, Color.argb(250, 50, 50,
						50));

			}

			 // Example: levelBT 85 shows "85%" and a bar at 85 of 100. Right after a request,
			 // skipLevelDraw is 120, so this call skips the drawing and the following call draws
			 // from levelBT.
			 if(skipLevelDraw == 0){
				 
				 	if (batteryLevel != 110 & batteryLevel != -1) { 
						update.setTextViewText(R.id.textProcent, batteryLevel + "%");
						update.setProgressBar(R.id.progressBarToday, 100, batteryLevel, false); 
					} else {
						update.setTextViewText(R.id.textProcent, "??");
						update.setProgressBar(R.id.progressBarToday, 100, 0, false);
					}
				 
			 }else{
				 
				 skipLevelDraw = 0; 
				 
			 }

			// Each id is pushed before the click handlers are attached, and the final
			// updateAppWidget call pushes them with the handlers included.
			try {
				for (int widgetId : appWidgetIds) {
					try {
						appWidgetManager.updateAppWidget(
								widgetId, update);
					} catch (Exception e) {

					}
				}
			} catch (Exception e) {

			}

			// All three intents use request code 0 with different actions, so they stay separate
			// PendingIntents.
			Intent barety = new Intent(context, InfoWidgetBatsmall.class);
			barety.setAction(actionBarety);
			update.setOnClickPendingIntent(R.id.txtNotifBat, PendingIntent
					.getBroadcast(context, 0, barety, 0));

			Intent click = new Intent(context, InfoWidgetBatsmall.class);
			click.setAction(actionSetting);
			update.setOnClickPendingIntent(R.id.relativclick, PendingIntent
					.getBroadcast(context, 0, click, 0));

			Intent linktimer = new Intent(context, InfoWidgetBatsmall.class);
			linktimer.setAction(actionTimer);
			update.setOnClickPendingIntent(R.id.textTimer, PendingIntent
					.getBroadcast(context, 0, linktimer, 0));
			appWidgetManager.updateAppWidget(appWidgetIds, update);

		} catch (Exception e) {
		}

	}
 
    /**
     * One receiver object per provider instance, registered on the application context. It builds
     * a fresh RemoteViews each time and fills in only the views it changes.
     */
    private BroadcastReceiver levelReceiver = new BroadcastReceiver() {  

		@Override
		public void onReceive(Context context, Intent intent) {
			RemoteViews update = new RemoteViews(context
					.getApplicationContext().getPackageName(),
					R.layout.widgetsmall);
			update.setTextViewText(R.id.textWidget, headName);

			int message = intent.getIntExtra("btMessage", 0);
			// A final level arrives with the level extra, which defaults to 0. It restores the
			// battery text and timer and hides the request spinner.
			if (message == 7576) {
				batteryLevel = intent.getIntExtra("level", 0);

				if (batteryLevel !=110 & batteryLevel !=-1) {
				
					try { 
						update.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
						update.setViewVisibility(R.id.textTimer, View.VISIBLE);
						update.setViewVisibility(R.id.progressBattNotif, View.GONE);
						update.setTextViewText(R.id.textProcent, batteryLevel+ "%");
						update.setProgressBar(R.id.progressBarToday, 100,batteryLevel, false);
					} catch (Exception e) {

					}

				} else {
				 
					try {
						update.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
						update.setViewVisibility(R.id.textTimer, View.VISIBLE);
						update.setViewVisibility(R.id.progressBattNotif, View.GONE);
						update.setTextViewText(R.id.textProcent, "??");
						update.setProgressBar(R.id.progressBarToday, 100, 0, false);

					} catch (Exception e) {

					}
				
				} 
				 
				// When a final level arrives, startwidget is cleared, the widget is redrawn
				// from preferences and then shows the level it received.
				saveStartWidget(context, false);
				updateWidgets(context.getApplicationContext());
				AppWidgetManager.getInstance(context).updateAppWidget(
						new ComponentName(context, InfoWidgetBatsmall.class), update);

			}

			// Progress -1 ends the request. It restores the normal views, clears startwidget and
			// redraws from preferences. Any other value, such as 40, hides the text and shows
			// progressBattNotif at 40 of 100, with the main bar at 0.
			if (message == 7577) {

				batteryProgress = intent.getIntExtra("progress", 0);

				if (batteryProgress != -1) {

					try {
						update.setViewVisibility(R.id.txtNotifBat, View.GONE);
						update.setViewVisibility(R.id.textTimer, View.GONE);
						update.setViewVisibility(R.id.progressBattNotif,
								View.VISIBLE);
						update.setTextViewText(R.id.textProcent, "??");
						update.setProgressBar(R.id.progressBattNotif, 100, batteryProgress, false);
						update.setProgressBar(R.id.progressBarToday, 100, 0,false);

					} catch (Exception e) {

					}

				} else {
					try {
						update.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
						update.setViewVisibility(R.id.textTimer, View.VISIBLE);
						update.setViewVisibility(R.id.progressBattNotif,View.GONE);
						update.setTextViewText(R.id.textProcent, "??");
						update.setProgressBar(R.id.progressBarToday, 100, 0,false);

						saveStartWidget(context, false);
						updateWidgets(context.getApplicationContext());

					} catch (Exception e) {

					}

				}
				 
				AppWidgetManager widgetManager = AppWidgetManager
						.getInstance(context);

				ComponentName componentName = new ComponentName(context,
						InfoWidgetBatsmall.class);
				// The progress state is pushed with views built fresh here.
				widgetManager.updateAppWidget(componentName, update);

			}
		}
	};



	/**
	 * Written with commit, so the value is stored before the following updateWidgets reads
	 * preferences.
	 */
	protected void saveStartWidget(Context context , boolean status) {
 
		SharedPreferences.Editor editorShared = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editorShared.putBoolean("startwidget", status);
		editorShared.commit();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
	 * exception is swallowed here.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		try { 

			if (levelReceiver != null) {
				context.getApplicationContext().unregisterReceiver(levelReceiver);
				levelReceiver = null; 
			}

		} catch (IllegalArgumentException e) {

		}

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		
		try { 

			if (levelReceiver != null) {
				context.getApplicationContext().unregisterReceiver(levelReceiver);
				levelReceiver = null; 
			}

		} catch (IllegalArgumentException e) {

		}

		super.onDisabled(context);
	}

	/**
	 * Removes any earlier registration before registering again, so one receiver object is not
	 * registered twice for level broadcasts.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		try {

			if (levelReceiver != null) {
				context.getApplicationContext().unregisterReceiver(levelReceiver);
				levelReceiver = null; 
			}

		} catch (IllegalArgumentException e) {

		}

		IntentFilter levelFilter = new IntentFilter(
				"mag.com.battery.Level");
		context.getApplicationContext().registerReceiver(
				levelReceiver, levelFilter);
 
	}

	/**
	 * Every broadcast this provider receives, updates included, starts a Bluetooth discovery. Any
	 * exception while getting the adapter or starting discovery shows a toast.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {

		try {

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			bluetoothAdapter.startDiscovery();

		} catch (Exception e) {

			Toast.makeText(context, "turn on the bluetooth",
					Toast.LENGTH_SHORT).show();

		}

		// The timer tap opens MainActivity with keystart 2, passed both as an extra and under the
		// keystart preference key.
		if (actionTimer.equals(intent.getAction())) {

			/**
			 * There load MainActivity
			 */
			Intent mainActivity = new Intent();
			mainActivity.setClass(context, MainActivity.class);
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.putExtra("keystart", 2);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("keystart", 2).apply();
			context.startActivity(mainActivity);

			updateWidgets(context);

		}

		if (actionSetting.equals(intent.getAction())) {

			Intent mainActivity = new Intent();
			mainActivity.setClass(context, MainActivity.class);
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.putExtra("keystart", 0);
			context.startActivity(mainActivity);

			updateWidgets(context);

		}

		// The battery request runs only while canStart is true, so at most once.
		if (actionBarety.equals(intent.getAction())) {
			
			// After the first battery request, canStart stays false, so later taps on the battery
			// text are ignored.
			if(!canStart)
				return; 
			
			// Any earlier registration is removed first, so the receiver is registered only once.
			try {

				if (levelReceiver != null) {
					context.getApplicationContext().unregisterReceiver(levelReceiver);
					levelReceiver = null; 
				}

			} catch (IllegalArgumentException e) {

			}
			
			IntentFilter levelFilter = new IntentFilter(
					"mag.com.battery.Level");
			context.getApplicationContext().registerReceiver(
					levelReceiver, levelFilter);
			
			canStart = false;
			
			saveStartWidget(context, true);
			
			loadPreferences(context);
			
			// Makes the updateWidgets at the end of this branch keep the old level on screen while
			// the request runs.
			skipLevelDraw = 120;

			try { 
				
				final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
				
				  // Waits one second, then starts BatteryBTService with the device and device.new
				  // true, as a foreground service on API 26 and later.
				  new Timer().schedule(new TimerTask() {
			            @Override
			            public void run() {
			                
			            	Intent intent = new Intent();
			 				if (Build.VERSION.SDK_INT >= 26) {
			 					intent.putExtra("device.extra", device)
								.putExtra("device.new", true);
			 					  context.startForegroundService (new Intent(context, BatteryBTService.class)
			 					.putExtra("device.extra", device)
									.putExtra("device.new", true)); 
			 				}else{
			 					 context.startService (new Intent(context, BatteryBTService.class)
									.putExtra("device.extra", device)
									.putExtra("device.new", true));
			 					 
			 				}
			              
			            }
			        }, 1000); 
				  
			    // Starts the service at once with no device extras, before the delayed start runs.
			    context.startService (new Intent(context, BatteryBTService.class)); 

			} catch (Exception e) {

			}

			updateWidgets(context);

		}

		super.onReceive(context, intent);
	}

	/**
	 * Redraws every instance with the stored level when the system adds or refreshes them.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		loadPreferences(context);
		updateWidgets(context);
	}

}
