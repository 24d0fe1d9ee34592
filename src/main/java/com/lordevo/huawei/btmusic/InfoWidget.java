/*
 * Draws a home-screen widget that shows the chosen Bluetooth device name, phone (A2DP) and headset
 * profile icons, a power toggle and a connecting spinner, all read from default shared
 * preferences. Taps come back to onReceive as broadcasts that carry one of the action strings.
 * Each branch changes a profile connection, the power state or opens a screen, then calls
 * updateWidgets to redraw. State lives in static fields that loadPreferences refreshes and in
 * preference keys such as connectHeadset and connectPhone. The power branch stops or starts the
 * BluetoothMusic service, and the first redraw after switching off schedules the process to exit.
 */
package com.lordevo.huawei.btmusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.alarm.AlarmScheduler;
import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;
import com.lordevo.huawei.btmusic.bluetooth.ProfileConnector;

import java.util.Timer;
import java.util.TimerTask;

public class InfoWidget extends AppWidgetProvider {

	/**
	 * Action strings put on the click PendingIntents and matched in onReceive; of these, only
	 * phone, headset, setting, power and barety have a branch in this class.
	 */
	public static String actionPhone = "ActionReceiverPhone";
	public static String actionHeadset = "ActionReceiverHeadset";
	public static String actionSetting = "ActionReceiverSetting";
	public static String actionTws = "ActionReceiverTWS";
	public static String actionPower = "ActionReceiverPower";
	public static String actionBarety = "ActionReceiverBarety";
	public static String actionBoosterM = "ActionReceiverBoosterM";
	public static String actionBoosterP = "ActionReceiverBoosterP";
	public static String actionBoosterOpen = "ActionReceiverBoosterOpen";
	public static String actionBoosterUpdate = "ActionReceiverBoosterUpdate";
	public static String ACTION_BOOST_INFO = "ActionReceiverBoostInfo";
	public static String ACTION_MIX_INFO = "ActionReceiverMixInfo";

	/**
	 * Filled by loadPreferences from btHeadName and btHeadAddress; the name goes into the widget
	 * text and the address picks the device for a battery request.
	 */
	private static String headName;
	private static String headAddress;

	/**
	 * connecting controls the spinner; onReceive sets it before a connect or disconnect request,
	 * and the next updateWidgets clears it again.
	 */
	public static boolean headsetConnected = false;
	public static boolean connecting = false;
	private static boolean headsetProfileEnabled = false;
	/**
	 * powerOn mirrors the flagPower key. widgetActive is false only between a power-off tap and
	 * the next updateWidgets, which sets it back and schedules exit.
	 */
	private static boolean powerOn = true;
	private static boolean a2dpProfileEnabled = false;
	private static boolean phoneConnected = false;
	private static boolean widgetActive = true;
	/**
	 * Per-instance guard that makes onReceive return at once if it is already handling a
	 * broadcast; it is cleared just before the call to super.
	 */
	boolean receiving = false;
	
	/**
	 * Counts Bluetooth as on only when a default adapter exists and reports STATE_ON, so the
	 * turning-on and turning-off states count as off.
	 */
	private boolean isBluetoothEnabled() {
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	      if (mAdapter == null) {
	         return false;
	      }
	      if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
	         return false;
	      }
	      return true;
	}

	/**
	 * Copies the stored keys into the static fields. With no stored values, both profile icons are
	 * hidden, power is on and the name shows as "...".
	 */
	private static void loadPreferences(Context context) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		headsetProfileEnabled = preferences.getBoolean("blPROFILE_HEADSET", false);
		a2dpProfileEnabled = preferences.getBoolean("blPROFILE_A2DP", false);
		powerOn = preferences.getBoolean("flagPower", true); 
		headName = preferences.getString("btHeadName", "...");
		headAddress = preferences.getString("btHeadAddress", "00:11:67:12:08:3B");
		headsetConnected = preferences.getBoolean("connectHeadset", false);
		phoneConnected = preferences.getBoolean("connectPhone", false);
		preferences.getBoolean("startLEService", false);
	}

	/**
	 * Builds one RemoteViews from the current preferences and pushes it to every instance of this
	 * widget. Every exception in the drawing part is swallowed.
	 */
	public static void updateWidgets(final Context context) {

		try {

			loadPreferences(context);

			// Only while the widget is active, it broadcasts to the BTNotificationReceiver action
			// with btMessage and progress extras.
			if (widgetActive) {
				Intent intent = new Intent("BTNotificationReceiver");
				try {
					intent.putExtra("btMessage", 4546);
					intent.putExtra("progress", 1);
					context.sendBroadcast(intent);
				} catch (Exception e) {
				}
			}

			ComponentName thisWidget = new ComponentName(context,
					InfoWidget.class);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			RemoteViews update = new RemoteViews(context.getPackageName(),
					R.layout.widgetmain);
			update.setTextViewText(R.id.textWidget, context.
					getString(R.string.widgwt1) + headName);
			// The theme index is stored into MainActivity's static field. Indexes 0 and 3 get the
			// custom_dwidget background with light text, and any other index gets custom_button_wd
			// with dark text.
			MainActivity.themeIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("mytheme", 0);
			if (MainActivity.themeIndex == 0 | MainActivity.themeIndex == 3) {
				update.setInt(R.id.textWidget, "setBackgroundResource", R.drawable.custom_dwidget);
				update.setInt(R.id.imgphone, "setBackgroundResource", R.drawable.custom_dwidget);
				update.setInt(R.id.imgheadset, "setBackgroundResource", R.drawable.custom_dwidget);
				update.setInt(R.id.imagePow, "setBackgroundResource", R.drawable.custom_dwidget); 
				update.setTextColor(R.id.textWidget, Color.argb(250, 240, 240, 240));	
			}else{
				update.setInt(R.id.textWidget, "setBackgroundResource", R.drawable.custom_button_wd);
				update.setInt(R.id.imgphone, "setBackgroundResource", R.drawable.custom_button_wd);
				update.setInt(R.id.imgheadset, "setBackgroundResource", R.drawable.custom_button_wd);
				update.setInt(R.id.imagePow, "setBackgroundResource", R.drawable.custom_button_wd);
				update.setTextColor(R.id.textWidget, Color.argb(250, 50, 50, 50));
			}
			// This is read before connecting is cleared below, so a redraw that follows an
			// onReceive setting connecting shows the spinner once.
			if (connecting) {
				update.setViewVisibility(R.id.progressBar1, View.VISIBLE);
			} else {
				update.setViewVisibility(R.id.progressBar1, View.GONE);
			}

			if (headsetProfileEnabled)
				update.setViewVisibility(R.id.imgheadset, View.VISIBLE);
			else
				update.setViewVisibility(R.id.imgheadset, View.GONE);

			if (a2dpProfileEnabled)
				update.setViewVisibility(R.id.imgphone, View.VISIBLE);
			else
				update.setViewVisibility(R.id.imgphone, View.GONE);

			// Whatever the connection state, connecting is reset here, so the spinner lasts only
			// until the next redraw.
			if (headsetConnected) {
				connecting = false;
				update.setImageViewResource(R.id.imgheadset,
						R.drawable.headset_on);
			} else {
				connecting = false;
				update.setImageViewResource(R.id.imgheadset,
						R.drawable.headset_off);
			}

			if (phoneConnected) {
				connecting = false;
				update.setImageViewResource(R.id.imgphone,
						R.drawable.headphone_on);
			} else {
				connecting = false;
				update.setImageViewResource(R.id.imgphone,
						R.drawable.headphone_off);
			}

			// Power off hides the profile icons, spinner and text, and overrides the visibility
			// chosen above.
			if (powerOn) {
				update.setImageViewResource(R.id.imagePow, R.drawable.power_on);
				update.setViewVisibility(R.id.textWidget, View.VISIBLE);
			} else {
				update.setViewVisibility(R.id.imgheadset, View.GONE);
				update.setViewVisibility(R.id.imgphone, View.GONE);
				update.setViewVisibility(R.id.progressBar1, View.GONE);
				update.setViewVisibility(R.id.textWidget, View.GONE);
				update.setImageViewResource(R.id.imagePow,
						R.drawable.power_off);
			}

			// Each id is pushed on its own, and a failure on one id does not stop the rest. The
			// final updateAppWidget call pushes the views again after the click handlers are
			// attached.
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

			// Every PendingIntent uses request code 0, but each has its own action, so the system
			// keeps them as separate intents instead of merging them.
			Intent phone = new Intent(context, InfoWidget.class);
			phone.setAction(actionPhone);
			update.setOnClickPendingIntent(R.id.imgphone, PendingIntent
					.getBroadcast(context, 0, phone, 0));

			Intent barety = new Intent(context, InfoWidget.class);
			barety.setAction(actionBarety);
			update.setOnClickPendingIntent(R.id.txtNotifBat, PendingIntent
					.getBroadcast(context, 0, barety, 0));

			Intent headset = new Intent(context, InfoWidget.class);
			headset.setAction(actionHeadset);
			update.setOnClickPendingIntent(R.id.imgheadset, PendingIntent
					.getBroadcast(context, 0, headset, 0));

			Intent power = new Intent(context, InfoWidget.class);
			power.setAction(actionPower);
			update.setOnClickPendingIntent(R.id.imagePow, PendingIntent
					.getBroadcast(context, 0, power, 0));

			Intent setting = new Intent(context, InfoWidget.class);
			setting.setAction(actionSetting);
			update.setOnClickPendingIntent(R.id.textWidget, PendingIntent
					.getBroadcast(context, 0, setting, 0));

			appWidgetManager.updateAppWidget(appWidgetIds, update);

			// Reached after a power-off tap. It sets the widget active again, posts System.exit on
			// the current thread's looper 500 ms later, and cancels pending alarms through
			// AlarmScheduler.
			if (widgetActive == false) {

				widgetActive = true;

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						System.exit(0);

					}
				}, 500);

				AlarmScheduler scheduler = new AlarmScheduler(context);
				scheduler.cancelPending(context);

			}

		} catch (Exception e) {
		}

		// This sits outside the outer try, so the btMessage broadcast is sent even when the redraw
		// failed.
		Intent refreshMessage = new Intent(
				"mag.com.batt.Message");
		try {
			refreshMessage.putExtra("btMessage", 7578);
			context.sendBroadcast(refreshMessage);
		} catch (Exception e) {
		}

	}

	/**
	 * Stores the current powerOn value and clears both connected flags with commit, so a following
	 * loadPreferences reads the new values.
	 */
	protected void resetConnections(Context context) {

		SharedPreferences.Editor editorShared = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editorShared.putBoolean("flagPower", powerOn);
		editorShared.putBoolean("connectHeadset", false);
		editorShared.putBoolean("connectPhone", false);
		editorShared.commit();
	}

	/**
	 * Records which branch made the request: the phone branch stores 2 and the headset branch
	 * stores 1.
	 */
	protected void saveProfileConnect(Context context, int profileId) {

		SharedPreferences.Editor editorShared = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editorShared.putInt("profileConnect", profileId);
		editorShared.commit();
	}

	protected void saveHeadsetStatus(Context context, boolean status) {

		SharedPreferences.Editor editorShared = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editorShared.putBoolean("headset_status", status);
		editorShared.commit();
	}

	/**
	 * Blocks the calling thread for 100 ms before handling. Each action is compared on its own,
	 * and any branch may run.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {

		if (receiving)
			return;

		receiving = true;

		SystemClock.sleep(100);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);


		// A phone tap acts only while the headset is not connected. connectPhone is read again
		// here to choose the direction: false connects A2DP and stores headset_status true; true
		// disconnects A2DP, then HEADSET, cancels alarms and then disconnects profile 3, with 200
		// ms pauses between the steps.
		if (intent.getAction().equals(actionPhone)) {

			updateWidgets(context);

			if (isBluetoothEnabled()) {
				if (!headsetConnected) {

					connecting = true;
					saveProfileConnect(context, 2);

					phoneConnected = preferences.getBoolean("connectPhone", false);

					ProfileConnector connector = new ProfileConnector(context);

					if (!phoneConnected) {

						BluetoothMusic.unusedFlag=true;

						saveHeadsetStatus(context, true);
						connector.connectProfile(BluetoothProfile.A2DP); // Connect

					} else {

						BluetoothMusic.unusedFlag=false;

						saveHeadsetStatus(context, false);

                        connector.disconnectProfile(BluetoothProfile.A2DP);
						SystemClock.sleep(200);
						connector.disconnectProfile(BluetoothProfile.HEADSET);

						AlarmScheduler scheduler = new AlarmScheduler(context);
						scheduler.cancelPending(context);
						
						SystemClock.sleep(200);
						connector.disconnectProfile(3); // Disconnect

					}

				}
			} else {
				// With Bluetooth off, the spinner flag is cleared and a toast is shown; no
				// connection is attempted.
				connecting = false;
				Toast.makeText(context, R.string.toast1, Toast.LENGTH_SHORT).show();
			}

			updateWidgets(context);

		}

		// A headset tap acts only while the phone is not connected. It re-reads connectHeadset,
		// stores headset_status false when connecting and true when disconnecting, the opposite of
		// the phone branch.
		if (intent.getAction().equals(actionHeadset)) {

			updateWidgets(context);

			if (isBluetoothEnabled()) {
				if (!phoneConnected) {

					saveProfileConnect(context, 1);
					connecting = true;

					headsetConnected = preferences.getBoolean("connectHeadset", false);

					ProfileConnector connector = new ProfileConnector(context);
					
                     if (!headsetConnected) {
						saveHeadsetStatus(context, false);
						connector.connectProfile(BluetoothProfile.HEADSET); // Connect

					} else {

						saveHeadsetStatus(context, true);

						connector.disconnectProfile(BluetoothProfile.HEADSET);
						SystemClock.sleep(200);
                        connector.disconnectProfile(BluetoothProfile.A2DP);

						connector.disconnectProfile(3); // Disconnect

					}

				}
			} else {
				connecting = false;
				Toast.makeText(context, R.string.toast1, Toast.LENGTH_SHORT).show();
			}

			updateWidgets(context);

		}

		// loadPreferences runs first so powerOn matches the stored flagPower. Switching off stops
		// the service, disconnects both profiles, stores power false and leaves widgetActive
		// false, so the redraw below exits the process.
		if (intent.getAction().equals(actionPower)) {

			loadPreferences(context);

			if (powerOn) {
				powerOn = false;

		          Log.wtf("BluetoothMusic","InfoWidget Stop service BluetoothMusic l-359");
                             
				   context.stopService(new Intent(context, BluetoothMusic.class));
				ProfileConnector connector = new ProfileConnector(context);
				connector.disconnectProfile(BluetoothProfile.HEADSET);
				SystemClock.sleep(200);
				connector.disconnectProfile(BluetoothProfile.A2DP);

				resetConnections(context);
				
				 SharedPreferences.Editor editorShared = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editorShared.putBoolean("connectHeadset", false);
					editorShared.putBoolean("connectPhone", false);
					editorShared.apply();

				widgetActive = false;

			} else {
				// Switching on starts the service; on API 26 and later it must be started as a
				// foreground service.
				widgetActive = true;
				powerOn = true;
				  if (Build.VERSION.SDK_INT >= 26) {
					     context.startForegroundService(new Intent(context, BluetoothMusic.class));
				    }else{
								context.startService(new Intent(context, BluetoothMusic.class)); 
				}
				ProfileConnector connector = new ProfileConnector(context);
				connector.disconnectProfile(BluetoothProfile.HEADSET);
				SystemClock.sleep(200);
				connector.disconnectProfile(BluetoothProfile.A2DP);
				resetConnections(context);
			}

			updateWidgets(context);

		}

		// Closes open system dialogs, then opens MainActivity with keystart 0.
		// FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an Activity.
		if (intent.getAction().equals(actionSetting)) {

			context.sendBroadcast(new Intent(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

			Intent mainActivity = new Intent();
			mainActivity.setClass(context, MainActivity.class);
			mainActivity.putExtra("keystart", 0);
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainActivity);

			updateWidgets(context);

		}

		// Turns the stored address into a BluetoothDevice; a bad address or a missing adapter
		// throws, and the battery request is skipped.
		if (intent.getAction().equals(actionBarety)) {

			loadPreferences(context);

			try {

				final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
				
				  // One second later, on the Timer's thread, BatteryBTService is started in the
				  // foreground with the device and device.new set to true.
				  new Timer().schedule(new TimerTask() {
			            @Override
			            public void run() {
			            	ContextCompat.startForegroundService(context, new Intent(context, BatteryBTService.class)
							.putExtra("device.extra", device)
							.putExtra("device.new", true));
			            }
			        }, 1000);


			} catch (Exception e) {

			}

			updateWidgets(context);

		}

		// Clears the guard, then super passes update, enable and delete broadcasts to the matching
		// callbacks.
		receiving = false;

		super.onReceive(context, intent);

	}

	/**
	 * Called when instances are added or refreshed; all instances are redrawn from preferences.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateWidgets(context);
	}

}
