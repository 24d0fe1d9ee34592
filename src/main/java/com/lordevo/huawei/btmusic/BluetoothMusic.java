/*
 * Runs as a long-lived foreground service that keeps one ongoing notification, id 101, showing a
 * Bluetooth headset's battery level, connection icons and power state. Battery levels from system
 * Bluetooth broadcasts are parsed, stored in the "levelBT" preference and rebroadcast as message
 * 7576. The service's own message receiver then redraws the notification, and when enabled a
 * throttled text-to-speech task announces the level. Music-player track-change broadcasts count
 * down a track budget kept in preferences and, when it runs out and the time throttle allows,
 * start BatteryBTService for the saved headset. The static fields act as a cache shared across
 * instances and receivers, refreshed from SharedPreferences by loadSettings before most decisions.
 * onCreate must put the service in the foreground first, then each onStartCommand re-registers its
 * receivers, and onDestroy unregisters them and cancels the notification.
 */
package com.lordevo.huawei.btmusic;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.alarm.AlarmScheduler;
import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;
import com.lordevo.huawei.btmusic.batt.speak.TtsSpeakTask;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothMusic extends Service {
    /**
     * Icon packs are indexed 0 to 11. Index 0 is the empty outline, 1 to 9 are the tens steps, 10
     * is full and 11 is the unknown icon. The level formulas in this class only reach indexes 0 to
     * 10, because negative levels return an unknown resource directly.
     */
    public static final int[] batteryIcons = new int[]{
            R.drawable.battery_outline,
            R.drawable.battery_10,
            R.drawable.battery_20,
            R.drawable.battery_30,
            R.drawable.battery_40,
            R.drawable.battery_50,
            R.drawable.battery_60,
            R.drawable.battery_70,
            R.drawable.battery_80,
            R.drawable.battery_90,
            R.drawable.battery,
            R.drawable.battery_unknown};

    /**
     * Same 12-slot layout as batteryIcons. getBatteryIcon uses it when a non-colored icon is asked
     * for, and it is pack 0 of the "batt_icon" preference.
     */
    public static final int[] whiteBatteryIcons = new int[]{
            R.drawable.battery_outline_white,
            R.drawable.battery_10_white,
            R.drawable.battery_20_white,
            R.drawable.battery_30_white,
            R.drawable.battery_40_white,
            R.drawable.battery_50_white,

            R.drawable.battery_60_white,
            R.drawable.battery_70_white,
            R.drawable.battery_80_white,
            R.drawable.battery_90_white,
            R.drawable.battery_white,
            R.drawable.battery_unknown};

    /**
     * Pack 1 of the "batt_icon" preference. It keeps the shared outline and unknown icons in slots
     * 0 and 11.
     */
    public static final int[] iqBatteryIcons = new int[]{
            R.drawable.battery_outline_white,
            R.drawable.iq10,
            R.drawable.iq20,
            R.drawable.iq30,
            R.drawable.iq40,
            R.drawable.iq50,
            R.drawable.iq60,
            R.drawable.iq70,
            R.drawable.iq80,
            R.drawable.iq90,
            R.drawable.iq100,
            R.drawable.battery_unknown};

    public static final int[] iwBatteryIcons = new int[]{
            R.drawable.battery_outline_white,
            R.drawable.iw10,
            R.drawable.iw20,
            R.drawable.iw30,
            R.drawable.iw40,
            R.drawable.iw50,
            R.drawable.iw60,
            R.drawable.iw70,
            R.drawable.iw80,
            R.drawable.iw90,
            R.drawable.iw100,
            R.drawable.battery_unknown};

    /**
     * Mirrors of preference values written by loadSettings. Receivers and the notification
     * builders read them without touching preferences again.
     */
    public static boolean headsetConnected = false;
    public static boolean unusedFlag = false;
    /**
     * Set true by each onStartCommand and false by the SCO receiver once a SCO audio link reports
     * connected.
     */
    public static boolean audioRoutable = true;
    /**
     * True only between the end of onStartCommand and onDestroy, so other classes can poll whether
     * the receivers are registered.
     */
    public static boolean serviceRunning = false;
    public static boolean speakEnabled = false;

    /**
     * Profile flags control whether the headset and phone icons are shown at all. powerOn hides
     * both icons and the name text when false.
     */
    private static boolean headsetProfile = false;
    private static boolean powerOn = true;
    private static boolean a2dpProfile = false;

    /**
     * Recreated on every onStartCommand. The previous instance is unregistered first so only one
     * listens for "mag.com.batt.Message".
     */
    private BroadcastReceiver messageReceiver;
    private static boolean phoneConnected = false;
    private static String headName;
    private static String headAddress;

    /**
     * When true, a sound plays shortly after a SCO audio link connects. It is loaded from
     * "conectsound", which defaults to true.
     */
    private static boolean connectSound = false;
    /**
     * -1 means unknown. It is updated by loadSettings from "levelBT" and by message 7576.
     */
    private static int batteryLevel = -1;
    /**
     * Last progress value from message 7577. -1 means the check finished and the percentage text
     * is shown again instead of the bar.
     */
    private static int progress = -1;
    /**
     * Reassigned by every notification build, so it only holds the most recently built
     * notification.
     */
    NotificationCompat.Builder notificationBuilder = null;
    /**
     * Kept so the SCO receiver can be unregistered from the application context it was registered
     * with.
     */
    BroadcastReceiver scoReceiver;

    /**
     * Number of track changes between automatic battery checks. It is mapped from the "eventtreak"
     * index to 0, 4, 10 or 20.
     */
    private static int tracksPerCheck;
    /**
     * Remaining track changes before the next check. It is persisted as "countTreak" so the
     * countdown survives restarts.
     */
    private static int tracksLeft;

    /**
     * Scratch record of every extra key and value seen by extractBatteryLevel. It has a fixed 12
     * slots, so an intent with more extras makes the loop throw.
     */
    public class EventArgs {
        String[] keys;
        String[] values;
        EventArgs() {
            keys = new String[12];
            values = new String[12];
        }
    }

    /**
     * Maps a level to an icon by rounding to the nearest tenth. For 47, 47/10f = 4.7 rounds to 5
     * and gives battery_50; 94 gives slot 9, and 96 rounds to 10 and gives full.
     */
    public static int getBatteryIcon(int btLevel, boolean colored) {
        int levelIcon;
        int[] icons = colored ? batteryIcons : whiteBatteryIcons;

        levelIcon = (btLevel <= 0) ? icons[0] : (btLevel >= 100) ? icons[10] : icons[Math.round(btLevel / 10f)];
        // A negative level overrides the computed icon. The first expression maps it to slot 0,
        // but the unknown icon is returned instead.
        return (btLevel < 0) ? R.drawable.battery_unknown : levelIcon;
    }

    /**
     * Same rounding as getBatteryIcon, but the pack comes from the "batt_icon" preference and the
     * white argument plays no part in the choice.
     */
    public static int getBatteryIconFromPrefs(Context context, int btLevel, boolean white) {
        int levelIcon = 0;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int[] icons = null;

            // Values 0, 1 and 2 pick a pack. Any other value leaves icons null, so the index below
            // throws and the catch returns 0.
            int iconPack = prefs.getInt("batt_icon", 2);
            switch (iconPack) {
                case 0: icons = whiteBatteryIcons; break;
                case 1: icons = iqBatteryIcons; break;
                case 2: icons = iwBatteryIcons; break;
            }

            levelIcon = (btLevel <= 0) ? icons[0] : (btLevel >= 100) ? icons[10] : icons[Math.round(btLevel / 10f)];
            // Unknown levels return the Bluetooth notification icon rather than a battery icon.
            // The tray icon then signals no reading.
            return (btLevel < 0) ? R.drawable.ic_notbt_a2dp : levelIcon;
        } catch (Exception ex) {
            return levelIcon;
        }
    }

    /**
     * Decides whether enough time has passed since the last spoken or checked report. It compares
     * the elapsed milliseconds with a threshold chosen by the "treak_time" index: 0 = 5 s, 1 = 10
     * s, 2 = 60 s, 3 = 3 min, 4 = 10 min, 5 = 20 s. Any other index returns false.
     */
    public static boolean isRepeatDue(Context context, int clock)
    {
        boolean speak;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long timeLastTreak = prefs.getLong("timeTreakRepit", 0);
        int treaktime = prefs.getInt("treak_time", 0);

        // With clock 1, which every call in this class passes, the two shortest settings are
        // raised to index 5. For example, "treak_time" 0 becomes a 20 000 ms minimum instead of 5
        // 000 ms.
        if (clock == 1) {
            if (treaktime < 2) {
                treaktime = 5;
            }
        }

        // If "timeTreakRepit" was never written it reads as 0, so the elapsed time is the whole
        // epoch time and every threshold is passed.
        long msTreak = new Date().getTime() - timeLastTreak;

        speak = false;
        switch (treaktime) {
            case 0:
                if (msTreak > 5000L) {
                    speak = true;
                }
                break;
            case 1:
                if (msTreak > 10000L) {
                    speak = true;
                }
                break;
            case 2:
                if (msTreak > 60000L) {
                    speak = true;
                }
                break;
            case 3:
                if (msTreak > 180000L) {
                    speak = true;
                }
                break;
            case 4:
                if (msTreak > 600000L) {
                    speak = true;
                }
                break;
            case 5:
                if (msTreak > 20000L) {
                    speak = true;
                }
                break;
        }

        return speak;
    }

    private void saveTreakCount(Context context, int value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("countTreak", value);
        editor.apply();
    }

    /**
     * Copies the persisted state into the static fields. It is called before each notification
     * build and each track-change broadcast, so external edits to preferences take effect without
     * restarting the service.
     */
    private static void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        headsetProfile = prefs.getBoolean("blPROFILE_HEADSET", false);
        a2dpProfile = prefs.getBoolean("blPROFILE_A2DP", false);
        powerOn = prefs.getBoolean("flagPower", true);

        headName = prefs.getString("btHeadName", "...");
        headAddress = prefs.getString("btHeadAddress", "");
        headsetConnected = prefs.getBoolean("connectHeadset", false);
        phoneConnected = prefs.getBoolean("connectPhone", false);
        batteryLevel = prefs.getInt("levelBT", -1);

        // Indexes outside 0 to 3 leave tracksPerCheck at whatever it held before.
        switch (prefs.getInt("eventtreak", 0)) {
            case 0: tracksPerCheck = 0; break;
            case 1: tracksPerCheck = 4; break;
            case 2: tracksPerCheck = 10; break;
            case 3: tracksPerCheck = 20; break;
        }

        tracksLeft = prefs.getInt("countTreak", 0);
        connectSound = prefs.getBoolean("conectsound", true);
        speakEnabled = prefs.getBoolean("speakTrek", false);
    }

    /**
     * Has two uses keyed on the argument. -1 stamps the current time as the last report time for
     * isRepeatDue, and any other value resets the "countTreak" countdown. It never writes both in
     * one call.
     */
    public static void recordTreak(Context context, int trackCount) {
        Date date = new Date();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if(trackCount == -1) {
            long timeNow = date.getTime();
            editor.putLong("timeTreakRepit", timeNow);
        }
        else
            editor.putInt("countTreak", trackCount);

        editor.apply();
    }

    /**
     * Called from onCreate and every onStartCommand. Unregistering first keeps repeated starts
     * from stacking duplicate registrations. The exception thrown when the receiver was not yet
     * registered is swallowed.
     */
    private void registerBatteryReceiver() {
        IntentFilter filterBattery = new IntentFilter();
        filterBattery.addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");
        filterBattery.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        // Vendor-specific headset events are only delivered when their company-id category matches
        // one added to the filter. These three categories select which vendors' events arrive
        // here.
        filterBattery.addCategory("android.bluetooth.headset.intent.category.companyid.76");
        filterBattery.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        filterBattery.addCategory("android.bluetooth.headset.intent.category.companyid.224");

        try {
            Context ctx = getApplicationContext();
            ctx.unregisterReceiver(batteryReceiver);
        } catch (Exception ex) {
            ;
        }

        // On API 26 and later the receiver is registered with the instant-apps visibility flag.
        // Older versions use the plain overload.
        try {
            if(Build.VERSION.SDK_INT >= 26)
                getApplicationContext().registerReceiver(batteryReceiver, filterBattery, Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
            else
                getApplicationContext().registerReceiver(batteryReceiver, filterBattery);
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Turns system Bluetooth battery broadcasts into a stored level, two app broadcasts and an
     * optional spoken report. It does nothing when no level can be found.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int btBatteryLevel = -1;

            // Returns early below API 24, so no battery level is handled on those versions.
            if (Build.VERSION.SDK_INT < 24)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            // The standard level extra is only read when the broadcast names a device. Otherwise
            // the level stays -1, and vendor events fall through to argument parsing.
            BluetoothDevice btDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (btDevice != null) {
                btBatteryLevel = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);
            } else {
                btBatteryLevel = -1;
            }

            if ((action.equals("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")) && (btBatteryLevel == -1)) {
                btBatteryLevel = extractBatteryLevel(intent);
            }

            if (btBatteryLevel == -1)
                return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            // The level is stored before broadcasting because messageReceiver's notification
            // rebuild reloads batteryLevel from "levelBT" through loadSettings.
            editor.putInt("levelBT", btBatteryLevel);
            editor.apply();

            // "mag.com.batt.Message" is the action messageReceiver is registered for. Code 7576
            // there triggers the notification and widget refresh with this level.
            Intent levelIntent = new Intent("mag.com.batt.Message");
            try {
                levelIntent.putExtra("btMessage", 7576);
                levelIntent.putExtra("level", btBatteryLevel);

                sendBroadcast(levelIntent);
            } catch (Exception ex) {
                ;
            }

            // The same payload goes out again under a second action for any other listener of
            // battery levels.
            levelIntent = new Intent("mag.com.battery.Level");
            try {
                levelIntent.putExtra("btMessage", 7576);
                levelIntent.putExtra("level", btBatteryLevel);

                sendBroadcast(levelIntent);
            } catch (Exception ex) {
                ;
            }

            // speak
            TtsSpeakTask.enabled = true;

            // Re-enabling the speech gate happens before this check, so it is restored even when
            // spoken reports are switched off.
            if (!prefs.getBoolean("switchspeak", false))
                return;

            // Announcements are throttled by isRepeatDue with clock 1, so repeats come no sooner
            // than 20 s apart. The timestamp is written before speaking so that a burst of level
            // broadcasts produces only one announcement.
            boolean reallySpeak = isRepeatDue(getApplicationContext(), 1);
            if(reallySpeak)
            {
                recordTreak(getApplicationContext(), -1);

                TtsSpeakTask speakTts = new TtsSpeakTask();
                speakTts.configure(getApplicationContext(), btBatteryLevel);
                speakTts.execute();
            }
        }
    };

    /**
     * Scans every extra of a vendor headset event for a level and returns -1 when none parses or
     * anything throws. The result is only assigned after the loop finishes, so an exception part
     * way, including more than 12 extras, gives -1.
     */
    public int extractBatteryLevel(Intent intent)
    {
        int iBatteryLevel = -1;

        try {
            EventArgs e = new EventArgs();

            Bundle extras = intent.getExtras();
            if (extras == null)
                return iBatteryLevel;

            Set<String> keys = extras.keySet();
            int i = 0;
            int level = -1;
            for (String key : keys) {
                e.keys[i] =  key;
                // level from the vendor-specific headset event arguments
                if (key.contentEquals("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS")) {
                    // Vendor arguments are read from index 2 as a 0-based step. For example, "4"
                    // gives (4 + 1) * 10 = 50. This branch does not check whether a level was
                    // already set, so it wins over a BATTERY_LEVEL key seen earlier in the
                    // unordered key set.
                    Object[] value = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                    if (value.length > 2)
                        level = (Integer.parseInt(value[2].toString()) + 1) * 10;
                }

                // Applies only to keys that contain BATTERY_LEVEL after their first character, and
                // only while no level is set yet. The value is read in steps of 20, so 3 gives 60.
                if (key.indexOf("BATTERY_LEVEL") > 0 && level == -1)
                    level = Integer.parseInt(extras.get(key).toString()) * 20;

                e.values[i] =  extras.get(key).toString();

                i++;
            }
            iBatteryLevel = level;
        } catch (Exception ex)
        {
            ;
        }

        return iBatteryLevel;
    }

    /**
     * Counts track changes from music players and, when the count runs out and the time throttle
     * allows, asks BatteryBTService to check the saved headset.
     */
    BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reloading here restores tracksLeft from "countTreak", so the decrement below only
            // persists when saveTreakCount runs.
            loadSettings(getApplicationContext());
            if (!speakEnabled)
                return;

            if (headsetConnected | phoneConnected) {

                // Worked case with "countTreak" 2: this track gives 1, which is saved, and the
                // method returns. The next track gives 0, which is not saved. Until isRepeatDue
                // passes, each later track reloads 1 and drops to 0 again, so the check fires on
                // the first track after the throttle expires.
                tracksLeft--;

                boolean speak = false;
                if (tracksLeft > 0) {
                    saveTreakCount(context, tracksLeft);
                    speak = true;
                }

                // The non-short-circuit | evaluates isRepeatDue even when speak is already true.
                // The method returns either when the countdown is still running or when the last
                // report is too recent.
                if(speak | !isRepeatDue(context, 1))
                    return;

                // Resets the countdown to the configured budget but does not stamp the time. Only
                // batteryReceiver's spoken report updates "timeTreakRepit".
                recordTreak(context, tracksPerCheck);

                String action = intent.getAction();
                String cmd = intent.getStringExtra("command");
                String artist = intent.getStringExtra("artist");
                String album = intent.getStringExtra("album");
                String track = intent.getStringExtra("track");

                // TtsSpeakTask.enabled acts as a one-at-a-time gate. It is cleared here and set
                // again 500 ms later after the service start, so overlapping track changes do not
                // queue several checks.
                if (TtsSpeakTask.enabled) {
                    TtsSpeakTask.enabled = false;

                    String s = getString(R.string.battreak);
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();

                    try {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // If getRemoteDevice throws, for example on a malformed stored address,
                        // the catch leaves TtsSpeakTask.enabled false until batteryReceiver sets
                        // it true again.
                        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(headAddress);

                        (new Timer()).schedule(new TimerTask() {
                            @Override
                            public void run()  {
                                // The Timer runs this on its own background thread. The extras
                                // pass the headset and mark the request as new.
                                Intent batteryIntent = new Intent(getApplicationContext(), BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true);
                                startService(batteryIntent);
                                TtsSpeakTask.enabled = true;
                            }
                        }, 500);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    };

    /**
     * Maps the "batt_time_up" index 0 to 5 to the label shown in the notification's timer field.
     * Any other index gives an empty string.
     */
    public String getTimeUpText(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int intTime = prefs.getInt("batt_time_up", 0);
        String t = "";
        switch(intTime) {
            case 0: t = "OFF"; break;
            case 1: t = "3 min."; break;
            case 2: t = "5 min."; break;
            case 3: t = "10 min."; break;
            case 4: t = "20 min."; break;
            case 5: t = "30 min."; break;
        }

        return t;
    }

    /**
     * Builds the full custom notification from freshly loaded settings and posts it under id 101.
     * That id is the one used by startForeground, so it replaces the foreground notification in
     * place. appIntent becomes the tap action through a task stack.
     */
    public void showNotification(Context con, String title, String text, Intent appIntent) {
        loadSettings(con);

        String CHANNEL_ID = "btmusic";

        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.notiflayout);

        remoteViews.setTextViewText(R.id.ntextWidget, headName);
        remoteViews.setImageViewResource(R.id.imgNotifBat, R.drawable.battery_unknown);

        // The profile flags only decide whether each icon is shown. The connection state below
        // decides which image it shows.
        if (headsetProfile)
            remoteViews.setViewVisibility(R.id.nimgheadset, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.nimgheadset, View.GONE);

        if (a2dpProfile)
            remoteViews.setViewVisibility(R.id.nimgphone, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.nimgphone, View.GONE);

        if (batteryLevel >= 0) {
            remoteViews.setTextViewText(R.id.txtNotifBat, batteryLevel + "%");

            int iconID;
            if(Build.VERSION.SDK_INT >= 23)
                iconID = getBatteryIcon(batteryLevel, true);
            else
                iconID = getBatteryIcon(batteryLevel, false);

            remoteViews.setImageViewResource(R.id.imgNotifBat, iconID);
        }
        else {
            remoteViews.setImageViewResource(R.id.imgNotifBat, R.drawable.battery_unknown);
            remoteViews.setTextViewText(R.id.txtNotifBat, con.getString(R.string.time30));
        }

        // ntextWidget visibility is set by several blocks in turn. The power block always runs
        // last, so the name text ends up visible exactly when powerOn is true.
        if (headsetConnected) {
            remoteViews.setImageViewResource(R.id.nimgheadset, R.drawable.headset_on);
            remoteViews.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
        }
        else {
            remoteViews.setImageViewResource(R.id.nimgheadset, R.drawable.headset_off);
        }

        if (phoneConnected) {
            remoteViews.setImageViewResource(R.id.nimgphone, R.drawable.headphone_on);
            remoteViews.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
        } else {
            remoteViews.setImageViewResource(R.id.nimgphone, R.drawable.headphone_off);
            remoteViews.setViewVisibility(R.id.ntextWidget, View.GONE);
        }

        // Power off hides both device icons and the name regardless of the profile flags set
        // above.
        if (powerOn) {
            remoteViews.setImageViewResource(R.id.nimagePow, R.drawable.power_on);
            remoteViews.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
        }
        else {
            remoteViews.setViewVisibility(R.id.nimgheadset, View.GONE);
            remoteViews.setViewVisibility(R.id.nimgphone, View.GONE);
            remoteViews.setViewVisibility(R.id.ntextWidget, View.GONE);
            remoteViews.setImageViewResource(R.id.nimagePow, R.drawable.power_off);
        }

        remoteViews.setTextViewText(R.id.textTimer, getTimeUpText(con));

        // All five PendingIntents share request code 0 but differ in action. Intent matching
        // compares actions, so each view keeps its own broadcast instead of overwriting the
        // others.
        Intent clickIntent = new Intent(con, InfoWidget.class);
        clickIntent.setAction(InfoWidget.actionPhone);
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(con, 0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.nimgphone, clickPendingIntent);

        clickIntent = new Intent(con, InfoWidget.class);
        clickIntent.setAction(InfoWidget.actionHeadset);
        clickPendingIntent = PendingIntent.getBroadcast(con, 0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.nimgheadset, clickPendingIntent);

        clickIntent = new Intent(con, InfoWidget.class);
        clickIntent.setAction(InfoWidget.actionBarety);
        clickPendingIntent = PendingIntent.getBroadcast(con, 0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.txtNotifBat, clickPendingIntent);

        clickIntent = new Intent(con, InfoWidget.class);
        clickIntent.setAction(InfoWidget.actionPower);
        clickPendingIntent = PendingIntent.getBroadcast(con, 0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.nimagePow, clickPendingIntent);

        clickIntent = new Intent(con, InfoWidget.class);
        clickIntent.setAction(InfoWidget.actionSetting);
        clickPendingIntent = PendingIntent.getBroadcast(con, 0, clickIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.ntextWidget, clickPendingIntent);

        NotificationManager notificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every build is harmless because re-creating an existing channel
        // id does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Bluetooth Music", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder;
            int levelIcon = 0;

            if(Build.VERSION.SDK_INT >= 23)
                levelIcon = getBatteryIconFromPrefs(con, batteryLevel, true);
            else
                levelIcon = getBatteryIconFromPrefs(con, batteryLevel, false);

            // If the builder throws while applying the chosen icon, the notification is rebuilt
            // with the Bluetooth icon so it is still posted.
            try {
                builder = new NotificationCompat.Builder(con, CHANNEL_ID);
                builder.setOngoing(true);
                builder.setSmallIcon(levelIcon);
                builder.setContentTitle(title);
                builder.setContentText(text);
            } catch (Exception ex) {
                builder = new NotificationCompat.Builder(con, CHANNEL_ID);
                builder.setOngoing(true);
                builder.setSmallIcon(R.drawable.ic_notbt_a2dp);
                builder.setContentTitle(title);
                builder.setContentText(text);
            }

            notificationBuilder = builder;
        }
        else {
            NotificationCompat.Builder builder;
            int levelIcon;

            if(Build.VERSION.SDK_INT >= 23)
                levelIcon = getBatteryIconFromPrefs(con, batteryLevel, true);
            else
                levelIcon = getBatteryIconFromPrefs(con, batteryLevel, false);

            try {
                builder = new NotificationCompat.Builder(con);
                builder.setOngoing(true);
                builder.setSmallIcon(levelIcon);
                builder.setContentTitle(title);
                builder.setContentText(text);
            } catch (Exception ex) {
                builder = new NotificationCompat.Builder(con);
                builder.setOngoing(true);
                builder.setSmallIcon(R.drawable.ic_notbt_a2dp);
                builder.setContentTitle(title);
                builder.setContentText(text);
            }

            notificationBuilder = builder;
        }

        // A TaskStackBuilder with one intent yields a PendingIntent that opens MainActivity.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(con);
        stackBuilder.addNextIntent(appIntent);
        PendingIntent pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pi);
        notificationBuilder.setCustomContentView(remoteViews);
        notificationBuilder.setCustomBigContentView(remoteViews);
        // The same RemoteViews serve as both collapsed and expanded layouts, so the expanded view
        // shows the same content.
        notificationManager.notify(101, notificationBuilder.build());
    }

    /**
     * Lets other components force a notification rebuild by broadcasting "BTNotificationReceiver".
     * The title and text are passed literally as "1" and "2".
     */
    BroadcastReceiver btNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            showNotification(context, "1", "2", intent);
        }
    };

    /**
     * Posts id 101 with views prepared by the caller and fixed titles, without reloading settings.
     * The small icon uses whatever batteryLevel currently holds.
     */
    public void updateNotification(Intent aMsg, Context context, RemoteViews remoteViews) {
        String CHANNEL_ID = "btmusic";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Bluetooth Music", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder;
            int levelIcon;

            if(Build.VERSION.SDK_INT >= 23)
                levelIcon = getBatteryIconFromPrefs(context, batteryLevel, true);
            else
                levelIcon = getBatteryIconFromPrefs(context, batteryLevel, false);

            try {
                builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                builder.setOngoing(true);
                builder.setSmallIcon(levelIcon);
                builder.setContentTitle("Bluetooth Music");
                builder.setContentText("Battery level");
            } catch (Exception ex) {
                builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                builder.setOngoing(true);
                builder.setSmallIcon(R.drawable.battery_outline_white);
                builder.setContentTitle("Bluetooth Music");
                builder.setContentText("Battery level");
            }

            notificationBuilder = builder;
        }
        else {
            NotificationCompat.Builder builder;

            int levelIcon;

            if(Build.VERSION.SDK_INT >= 23)
                levelIcon = getBatteryIconFromPrefs(context, batteryLevel, true);
            else
                levelIcon = getBatteryIconFromPrefs(context, batteryLevel, false);

            // Pre-26 path without a fallback: an exception from the builder here propagates to the
            // caller.
            builder = new NotificationCompat.Builder(context);
            builder.setOngoing(true);
            builder.setSmallIcon(levelIcon);
            builder.setContentTitle("Bluetooth Music");
            builder.setContentText("Battery level");

            notificationBuilder = builder;
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(aMsg);
        PendingIntent pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pi);

        notificationBuilder.setCustomContentView(remoteViews);
        notificationBuilder.setCustomBigContentView(remoteViews);

        notificationManager.notify(101, notificationBuilder.build());
    }

    /**
     * The id argument is not used. Only title and text reach showNotification, with a launcher
     * intent for MainActivity.
     */
    public void startMainActivityNotification(String id, String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        showNotification(this, title, text, intent);
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts a basic notification and calls startForeground right away, as a service launched with
     * startForegroundService must. It then replaces that with the full custom notification and
     * registers the battery receiver.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        // Applies to the thread running onCreate, which is the app's main thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A builder is created before the version check so notificationBuilder is never null
            // even if the branches below throw.
            notificationBuilder = new NotificationCompat.Builder(this, "btmusic");

            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "btmusic";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Bluetooth Music", NotificationManager.IMPORTANCE_LOW);

                notificationManager.createNotificationChannel(channel);
                int levelIcon;
                if(Build.VERSION.SDK_INT >= 23)
                    levelIcon = getBatteryIcon(batteryLevel, true);
                else
                    levelIcon = getBatteryIcon(batteryLevel, false);

                try {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                    builder.setOngoing(true);
                    builder.setSmallIcon(levelIcon);

                    notificationBuilder = builder;

                } catch (Exception ex) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                    builder.setOngoing(true);
                    builder.setSmallIcon(R.drawable.battery_unknown);
                    notificationBuilder = builder;
                }

                // Notify and startForeground use the same id 101, so later notify calls with 101
                // update the foreground notification.
                notificationManager.notify(101, notificationBuilder.build());
                startForeground(101, notificationBuilder.build());
            } else {
                int levelIcon;

                if(Build.VERSION.SDK_INT >= 23)
                    levelIcon = getBatteryIcon(batteryLevel, true);
                else
                    levelIcon = getBatteryIcon(batteryLevel, false);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setOngoing(true);
                builder.setSmallIcon(levelIcon);

                notificationBuilder = builder;
            }

            // Replaces the bare icon-only notification with the full custom layout under the same
            // id.
            startMainActivityNotification("Bluetooth Music", "Bluetooth Music", "stating");
        } catch (Exception ex) {
            ;
        }

        // Outside the try block so the battery receiver is registered even if the notification
        // setup fails.
        registerBatteryReceiver();
    }

    /**
     * Cancels pending alarms and unregisters each receiver. Every step sits in its own try so one
     * failure does not skip the rest, then the notification is removed and the audio mode reset.
     */
    @Override
    public void onDestroy() {
        try {
            AlarmScheduler.cancelPending(this);

            // Receivers registered on the application context must be unregistered on that same
            // context, or the call throws.
            try {
                if (scoReceiver != null)
                    getApplicationContext().unregisterReceiver(scoReceiver);
            } catch (Exception ex) {
                ;
            }

            try {
                if (messageReceiver != null)
                    unregisterReceiver(messageReceiver);
            } catch (Exception ex) {
                ;
            }

            try {
                getApplicationContext().unregisterReceiver(batteryReceiver);
            } catch (Exception ex) {
                ;
            }

            try {
                unregisterReceiver(btNotificationReceiver);
            } catch (Exception ex) {
                ;
            }

            loadSettings(getApplicationContext());
            if (metadataReceiver != null)
                unregisterReceiver(metadataReceiver);
        } catch (Exception ex) {
            ;
        }

        // Removing notification 101 and restoring the normal audio mode undoes what onCreate and
        // onStartCommand set up.
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(101);

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ex) {
            ;
        }

        serviceRunning = false;
        super.onDestroy();
        stopSelf();
    }

    /**
     * Runs on every start request and re-registers all receivers, unregistering any previous
     * instance first so repeated starts never double-deliver broadcasts. The intent argument is
     * not read, so the null intent of a sticky restart is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Routing is reset on each start. The SCO receiver sets it false again when a SCO link
        // connects.
        audioRoutable = true;
        startMainActivityNotification("Bluetooth Music", "Bluetooth Music", "stating");

        loadSettings(getApplicationContext());

        registerBatteryReceiver();

        // Track-change and play-state actions from a range of music players. Any of them drives
        // metadataReceiver's countdown.
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("cn.zte.music.metachanged");
        iF.addAction("com.android.mediacenter.metachanged");
        iF.addAction("com.android.mediacenter.playstatechanged");
        iF.addAction("com.htc.music.metachanged");
        iF.addAction("fm.last.android.metachanged");
        iF.addAction("com.sec.android.app.music.metachanged");
        iF.addAction("com.nullsoft.winamp.metachanged");
        iF.addAction("com.amazon.mp3.metachanged");
        iF.addAction("com.miui.player.metachanged");
        iF.addAction("com.real.IMP.metachanged");
        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction("com.rdio.android.metachanged");
        iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        iF.addAction("com.andrew.apollo.metachanged");
        iF.addAction("com.jrtstudio.music.metachanged");

        try {
            if (metadataReceiver != null)
                unregisterReceiver(metadataReceiver);
        } catch (Exception ignored) {
        }

        registerReceiver(metadataReceiver, iF);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        try {
            if (messageReceiver != null)
                unregisterReceiver(messageReceiver);
        } catch (Exception ignored) {
        }

        // Handles the app's internal codes on "mag.com.batt.Message": 7576 carries a new level,
        // 7577 carries check progress and 7578 only refreshes widgets and the notification.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RemoteViews remoteViews = null;

                Intent appIntent = new Intent(context, MainActivity.class);
                appIntent.setAction(Intent.ACTION_MAIN);
                appIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                int msg = intent.getIntExtra("btMessage", 0);
                if (msg == 7576) {
                    // A missing level extra reads as 100.
                    batteryLevel = intent.getIntExtra("level", 100);
                    // The labeled block lets a failed RemoteViews construction skip straight to
                    // the widget refresh and notification with remoteViews still null.
                    buildViews:
                    {
                        try {
                            remoteViews = new RemoteViews(getPackageName(), R.layout.notiflayout);
                        } catch (Exception ex) {
                            break buildViews;
                        }
                        try {
                            remoteViews.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.textTimer, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.progressBattNotif, View.GONE);
                            remoteViews.setTextViewText(R.id.txtNotifBat, batteryLevel + "%");

                            if (headsetConnected)
                                remoteViews.setImageViewResource(R.id.nimgheadset, R.drawable.headset_on);
                            else
                                remoteViews.setImageViewResource(R.id.nimgheadset, R.drawable.headset_off);

                            if (phoneConnected)
                                remoteViews.setImageViewResource(R.id.nimgphone, R.drawable.headphone_on);
                            else
                                remoteViews.setImageViewResource(R.id.nimgphone, R.drawable.headphone_off);

                        } catch (Exception ex) {
                            ;
                        }
                    }

                    try {
                        InfoWidgetBatsmall.updateWidgets(context);
                    } catch (Exception ex) {
                        ;
                    }

                    // showNotification reloads batteryLevel from "levelBT", so the icon in
                    // updateNotification follows the stored value. batteryReceiver stores the
                    // level before broadcasting, so both agree for its messages.
                    startMainActivityNotification("Bluetooth Music", "Bluetooth Music", "starting");

                    // Posted after showNotification under the same id 101, so these partial views
                    // replace the full layout that was just shown.
                    updateNotification(appIntent, context, remoteViews);
                }

                if (msg == 7577) {
                    progress = intent.getIntExtra("progress", -1);

                    try {
                        // Progress -1 ends a check. It shows "???" in place of the percentage and
                        // writes the current batteryLevel back to "levelBT".
                        if (progress == -1) {
                            remoteViews = new RemoteViews(getPackageName(), R.layout.notiflayout);

                            remoteViews.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.textTimer, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.progressBattNotif, View.GONE);
                            remoteViews.setTextViewText(R.id.txtNotifBat, "???");

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putInt("levelBT", batteryLevel);
                            editor.apply();

                        } else {
                            // Any other progress hides the percentage and timer and shows a
                            // determinate bar out of 100, for example 40 fills 40 percent.
                            remoteViews = new RemoteViews(getPackageName(), R.layout.notiflayout);

                            remoteViews.setViewVisibility(R.id.txtNotifBat, View.GONE);
                            remoteViews.setViewVisibility(R.id.textTimer, View.GONE);

                            remoteViews.setViewVisibility(R.id.progressBattNotif, View.VISIBLE);
                            remoteViews.setProgressBar(R.id.progressBattNotif, 100, progress, false);
                        }
                    } catch (Exception ex) {
                        ;
                    }
                    updateNotification(appIntent, context, remoteViews);
                }

                if (msg == 7578) {
                    try {
                        InfoWidgetBatsmall.updateWidgets(context);
                    } catch (Exception ex) {
                        ;
                    }

                    startMainActivityNotification("Bluetooth Music", "Bluetooth Music", "");
                }
            }
        };

        String MSG_TYPE = "mag.com.batt.Message";
        IntentFilter returnIntentFilter = new IntentFilter(MSG_TYPE);
        registerReceiver(messageReceiver, returnIntentFilter);

        try {
            unregisterReceiver(btNotificationReceiver);
        } catch (Exception ignored) {
        }

        // Registered so that broadcasting "BTNotificationReceiver" triggers
        // btNotificationReceiver's rebuild.
        IntentFilter notificationFilter = new IntentFilter("BTNotificationReceiver");
        registerReceiver(btNotificationReceiver, notificationFilter);

        // Watches SCO audio state changes. On connect it marks audio as not routable and can play
        // a short sound.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);

                // SCO_AUDIO_STATE_CONNECTED
                if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    audioRoutable = false;

                    // The sound is created now but started 1500 ms later through a Handler on the
                    // receiving thread's looper, and the completion listener releases the player
                    // once playback ends.
                    if (connectSound) {
                        try {
                            final MediaPlayer mp = MediaPlayer.create(context, R.raw.plucky);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer player) {
                                            player.release();
                                        }
                                    });
                                    mp.start();
                                }
                            }, 1500);
                        } catch (Exception ex) {
                            ;
                        }
                    }
                }
            }
        };

        // Unregisters the previous SCO receiver from the application context before the new one
        // replaces it in the field.
        try {
            if (scoReceiver != null)
                getApplicationContext().unregisterReceiver(scoReceiver);
        } catch (Exception ignored) {
        }

        scoReceiver = receiver;
        IntentFilter scoFilter = new IntentFilter();
        scoFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        getApplicationContext().registerReceiver(receiver, scoFilter);

        // Set only after every receiver is registered, so a true value means the handlers are in
        // place.
        serviceRunning = true;

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }
}
