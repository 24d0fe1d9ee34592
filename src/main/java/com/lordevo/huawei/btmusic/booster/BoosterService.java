/*
 * Applies a loudness boost, and optionally a bass boost, to audio through static state that
 * several classes share: one LoudnessEnhancer, one BassBoost, the level saved under the "boost"
 * preference, and the started instance. onCreate builds the effects and a foreground notification
 * whose custom view has minus, plus and open buttons. Those buttons send broadcasts to receivers
 * registered in the same onCreate, which step the level and push it through saveBoost and
 * applyBoostLevel to the enhancer as a target gain. onStartCommand rebuilds the effects from
 * preferences and reapplies the saved level. onDestroy releases the effects, unregisters the
 * receivers and cancels the notification. initAudioEffects must run before any method that reads
 * prefs.
 */
package com.lordevo.huawei.btmusic.booster;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.App;
import com.lordevo.huawei.btmusic.InfoWidget;
import com.lordevo.huawei.btmusic.R;

public class BoosterService extends Service {

    /**
     * Set in onCreate and onStartCommand, and cleared in onDestroy and onTaskRemoved; isRunning
     * and isBoostOn read only this field.
     */
    public static BoosterService instance;
    /**
     * Mirrors the "boost" preference and is shown in the notification; when it starts between 0
     * and 100, the plus and minus receivers keep it in that range.
     */
    public static int boostLevel;
    /**
     * Shared by every static method; null until createLoudnessEnhancer succeeds, and null again
     * after releaseEnhancer or applyBoostLevel drops it.
     */
    public static LoudnessEnhancer loudnessEnhancer;
    /**
     * False means the enhancer is not known to be enabled, and then the next applyBoostLevel
     * releases it and builds a new one; only the status listener sets it true.
     */
    public static boolean effectEnabled;
    /**
     * True from onStartCommand until onDestroy; unlike instance, it is not touched by onCreate or
     * onTaskRemoved.
     */
    public static boolean running;
    // Turns the enhancer back on whenever something else disables it.
    @SuppressLint("NewApi")
    static AudioEffect.OnEnableStatusChangeListener enableStatusListener = new AudioEffect.OnEnableStatusChangeListener() {
        @Override
        public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
            // Any exception is swallowed, including one from a null or released enhancer, so the
            // callback never throws.
            try {
                if (!enabled) {
                    BoosterService.effectEnabled = false;
                    BoosterService.loudnessEnhancer.setEnabled(true);
                } else {
                    BoosterService.effectEnabled = true;
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * All four receivers are created and registered in onCreate, and all four are unregistered in
     * onDestroy.
     */
    BroadcastReceiver increaseReceiver;
    BroadcastReceiver decreaseReceiver;
    BroadcastReceiver openReceiver;
    BroadcastReceiver refreshReceiver;
    /**
     * Built only when the "bmixser" preference is false; releaseBassBoost frees it and sets it
     * back to null.
     */
    private static BassBoost bassBoost = null;
    /**
     * Default shared preferences, loaded by initAudioEffects; saveBoost, createLoudnessEnhancer,
     * onStart and onStartCommand read it, so it must be loaded before any of them runs.
     */
    private static SharedPreferences prefs = null;

    @SuppressLint({"NewApi"})
    public static void stopBoost() {
        // Drops only the enhancer; the bass boost, the service and the saved level are kept, and
        // the next applyGain builds a new enhancer.
        releaseEnhancer();
    }


    /**
     * Creates the enhancer lazily and attaches the status listener so that disables from outside
     * are undone; if creation fails, the gain is not applied.
     */
    @SuppressLint({"NewApi"})
    public static void applyGain(int boostLevel) {
        try {
            if (loudnessEnhancer == null) {
                loudnessEnhancer = createLoudnessEnhancer();
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.setEnableStatusListener(enableStatusListener);
                }
            }
            if (loudnessEnhancer == null)
                return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // The target gain is in millibels: level 50 gives 4000 mB (40 dB) and level 100 gives
            // 8000 mB.
            loudnessEnhancer.setTargetGain(boostLevel * 80);
            loudnessEnhancer.setEnabled(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies newLevel first, then stores it under "boost"; apply() updates memory at once and
     * writes to disk in the background.
     */
    public static void saveBoost(int oldLevel, int newLevel, Context context) {
        applyBoostLevel(newLevel);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("boost", newLevel);
        editor.apply();
    }

    public void postNotification(Context context, String title, String msg, Intent intent) {

        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A new custom view is built on each call, showing the current boostLevel.
            RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.notif_layout);
            views.setTextViewText(R.id.textBoosterVol, String.valueOf(BoosterService.boostLevel));


            Intent decreaseIntent = new Intent();
            decreaseIntent.setAction(InfoWidget.actionBoosterM);
            // All three PendingIntents use request code 0 but have different actions, so each
            // button keeps its own broadcast.
            PendingIntent decreasePending = PendingIntent.getBroadcast(context, 0, decreaseIntent, 0);
            views.setOnClickPendingIntent(R.id.buttonBoostM, decreasePending);


            Intent increaseIntent = new Intent();
            increaseIntent.setAction(InfoWidget.actionBoosterP);
            PendingIntent increasePending = PendingIntent.getBroadcast(context, 0, increaseIntent, 0);
            views.setOnClickPendingIntent(R.id.buttonBoostP, increasePending);


            Intent openIntent = new Intent();
            openIntent.setAction(InfoWidget.actionBoosterOpen);
            PendingIntent openPending = PendingIntent.getBroadcast(context, 0, openIntent, 0);
            views.setOnClickPendingIntent(R.id.img12ty, openPending);


            // A channel is required on Android O and later; creating it again with the same id is
            // allowed, so every post can repeat this step.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("boostmusic", "Booster sound", NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "boostmusic");
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(R.drawable.ic_booster);
                this.notificationBuilder = notificationBuilder;
            } else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                this.notificationBuilder = notificationBuilder;
                this.notificationBuilder.setOngoing(true);
                this.notificationBuilder.setSmallIcon(R.drawable.ic_booster);

            }

            this.notificationBuilder.setContentTitle(title);
            this.notificationBuilder.setContentText(msg);

            // The task stack wraps the given intent, so tapping the notification body opens it;
            // FLAG_UPDATE_CURRENT updates an existing PendingIntent for request code 0 in place.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            this.notificationBuilder.setContentIntent(resultPendingIntent);
            this.notificationBuilder.setCustomBigContentView(views);
            // Id 131 is the id onCreate passes to startForeground on Android O and later, so this
            // post replaces the foreground notification instead of adding a second one.
            manager.notify(131, this.notificationBuilder.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the same way as postNotification, but with fixed title and text and with the caller's
     * RemoteViews; the receivers reuse one view, so only the level text changes between posts.
     */
    public void updateNotification(Intent intent, Context context, RemoteViews remoteViews) {

        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("boostmusic", "Booster sound", NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "boostmusic");
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(R.drawable.ic_booster);
                this.notificationBuilder = notificationBuilder;
            } else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                this.notificationBuilder = notificationBuilder;
                this.notificationBuilder.setOngoing(true);
                this.notificationBuilder.setSmallIcon(R.drawable.ic_booster);

            }
            this.notificationBuilder.setContentTitle("Booster Music");
            this.notificationBuilder.setContentText("Boostar level");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            this.notificationBuilder.setContentIntent(resultPendingIntent);
            this.notificationBuilder.setCustomBigContentView(remoteViews);
            manager.notify(131, this.notificationBuilder.build());


        } catch (Exception ignored) {
        }
    }


    /**
     * Replaced on every post and set to null in onDestroy.
     */
    public NotificationCompat.Builder notificationBuilder = null;

    /**
     * The intent uses ACTION_MAIN with the launcher category, so tapping the notification opens
     * the Booster activity the way the launcher would.
     */
    public void showMainNotification(final String toastMsg, String title, String msg) {

        Intent notificationIntent = new Intent(this, Booster.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        postNotification(this, title, msg, notificationIntent);

    }

    private static Context appContext;

    /**
     * Uses App.getContext() instead of the argument whenever it is non-null, so appContext and
     * prefs come from that context.
     */
    public static void initAudioEffects(Context context) {
        try {
            appContext = context;
            if (App.getContext() != null) {
                appContext = App.getContext();
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // The default is true, so the bass boost below is built only when the preference has
            // been set to false.
            final boolean disableBassBoost = prefs.getBoolean("bmixser", true);
            if (!disableBassBoost) {
                releaseBassBoost();
                // Uses priority 3 on audio session 0, the global output mix; any earlier bass
                // boost was released just before this.
                bassBoost = new BassBoost(3, 0);
                bassBoost.setEnabled(true);
            }

            // Cleared so that the next applyBoostLevel releases the enhancer built here and builds
            // another, unless the listener reports it enabled first.
            effectEnabled = false;
            // Like the BassBoost above, the previous enhancer is released before it is replaced.
            releaseEnhancer();
            loudnessEnhancer = createLoudnessEnhancer();
            if (loudnessEnhancer != null) {
                loudnessEnhancer.setEnableStatusListener(enableStatusListener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * On API 28 and later, it attaches to the saved "audioSession" when "bmixser" is true (the
     * default) and to session 0 otherwise; older releases always use session 0. Any exception
     * gives null, which every caller checks.
     */
    public static LoudnessEnhancer createLoudnessEnhancer() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The default is 0, so with no saved session this path also targets the global
                // mix.
                int audioSession = prefs.getInt("audioSession", 0);
                final boolean playerOnly = prefs.getBoolean("bmixser", true);
                if (playerOnly) {
                    return new LoudnessEnhancer(audioSession);
                } else {
                    effectEnabled = false;
                    return new LoudnessEnhancer(0);
                }
            } else {
                return new LoudnessEnhancer(0);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Levels below 0 change nothing, so the enhancer keeps its last gain. An enhancer not
     * known to be enabled is released and rebuilt through applyGain. An enabled one just gets the
     * new gain.
     */
    @SuppressLint({"NewApi"})
    private static void applyBoostLevel(int boostLevel) {
        if (boostLevel >= 0) {
            try {
                if (loudnessEnhancer != null & !effectEnabled) {
                    loudnessEnhancer.setEnabled(true);
                    loudnessEnhancer.setEnabled(false);
                    loudnessEnhancer.release();
                    loudnessEnhancer = null;
                }
                applyGain(boostLevel);
            } catch (Exception ignored) {
            }
        }
    }


    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * The live boost flag, not the saved "bboost" preference: the service holds the boost from
     * onCreate until onDestroy or onTaskRemoved clears instance. effectEnabled cannot serve, as
     * Android reports enable changes only to effects without control, never to this enhancer.
     */
    public static boolean isBoostOn() {
        return isRunning();
    }

    /**
     * Returning null refuses binding; the service is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint({"NewApi"})
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so isRunning is already true while the rest of onCreate runs.
        instance = this;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read into the static field before the notification view below displays it.
        BoosterService.boostLevel = preferences.getInt("boost", 0);
        // Loads prefs and appContext, which the notification below reads, then builds the
        // effects. onStartCommand reads prefs afterwards.
        initAudioEffects(this);

        RemoteViews views = null;
        try {
            // This view becomes notificationViews, and every receiver update reuses it.
            views = new RemoteViews(this.getPackageName(), R.layout.notif_layout);
            Intent decreaseIntent = new Intent();
            decreaseIntent.setAction(InfoWidget.actionBoosterM);
            PendingIntent decreasePending = PendingIntent.getBroadcast(BoosterService.appContext, 0, decreaseIntent, 0);
            views.setOnClickPendingIntent(R.id.buttonBoostM, decreasePending);


            Intent increaseIntent = new Intent();
            increaseIntent.setAction(InfoWidget.actionBoosterP);
            PendingIntent increasePending = PendingIntent.getBroadcast(BoosterService.appContext, 0, increaseIntent, 0);
            views.setOnClickPendingIntent(R.id.buttonBoostP, increasePending);


            Intent openIntent = new Intent();
            openIntent.setAction(InfoWidget.actionBoosterOpen);
            PendingIntent openPending = PendingIntent.getBroadcast(BoosterService.appContext, 0, openIntent, 0);
            views.setOnClickPendingIntent(R.id.img12ty, openPending);

            views.setTextViewText(R.id.textBoosterVol, String.valueOf(BoosterService.boostLevel));
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            this.notificationBuilder = new NotificationCompat.Builder(this, "boostmusic");
            String title;
            String toastMsg;
            String msg;
            // On Android O and later, a bare notification is posted and made foreground at once
            // under id 131; showMainNotification then posts the same id again with title, text and
            // buttons.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("boostmusic", "Booster sound", NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "boostmusic");
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(R.drawable.ic_booster);
                this.notificationBuilder = notificationBuilder;
                manager.notify(131, notificationBuilder.build());
                this.startForeground(131, this.notificationBuilder.build());
                title = BoosterService.appContext.getString(R.string.booster1);
                toastMsg = BoosterService.appContext.getString(R.string.booster1);
                msg = BoosterService.appContext.getString(R.string.booster2);
            } else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(R.drawable.ic_booster);
                this.notificationBuilder = notificationBuilder;
                title = BoosterService.appContext.getString(R.string.booster1);
                toastMsg = BoosterService.appContext.getString(R.string.booster1);
                msg = BoosterService.appContext.getString(R.string.booster2);
            }
            showMainNotification(title, toastMsg, msg);
            this.notificationBuilder.setCustomBigContentView(views);
        } catch (Exception ignored) {
        }

        // Any earlier receiver is unregistered before it is replaced, so a single broadcast never
        // reaches two copies.
        if (BoosterService.this.increaseReceiver != null) {
            BoosterService.this.unregisterReceiver(BoosterService.this.increaseReceiver);
        }

        // Copied into a variable that is assigned once, because views is assigned twice and so
        // cannot be captured by the anonymous receivers below.
        RemoteViews notificationViews = views;
        SystemClock.sleep(100);

        BoosterService.this.increaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The step starts from the saved preference, not from the static field.
                int storedLevel = preferences.getInt("boost", 0);
                BoosterService.boostLevel = storedLevel;
                // A level of 100 or more stays unchanged. Below 100, the new level is storedLevel
                // - remainder + 5: 37 gives 40, 40 gives 45 and 99 gives 100.
                if (storedLevel < 100) {
                    // Step up to the next multiple of 5.
                    BoosterService.boostLevel -= storedLevel % 5 - 5;
                }

                int value = BoosterService.boostLevel;
                saveBoost(value, value, context);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("boost", BoosterService.boostLevel);
                editor.apply();
                // Only the level text on the shared view changes, and then the whole notification
                // is posted again.
                notificationViews.setTextViewText(R.id.textBoosterVol, String.valueOf(BoosterService.boostLevel));
                if (notificationViews != null) {
                    BoosterService.this.updateNotification(new Intent(context, Booster.class), context, notificationViews);
                }
            }
        };

        IntentFilter increaseFilter = new IntentFilter();
        increaseFilter.addAction(InfoWidget.actionBoosterP);
        BoosterService.this.registerReceiver(BoosterService.this.increaseReceiver, increaseFilter);


        if (BoosterService.this.decreaseReceiver != null) {
            BoosterService.this.unregisterReceiver(BoosterService.this.decreaseReceiver);
        }

        SystemClock.sleep(100);
        BoosterService.this.decreaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                int storedLevel = preferences.getInt("boost", 0);
                BoosterService.boostLevel = storedLevel;
                // A level of 0 or below stays unchanged. Above 0, a level off the 5 grid drops to
                // the multiple below it (37 gives 35), and a level on the grid drops by 5 (40
                // gives 35, 5 gives 0).
                if (storedLevel > 0) {
                    int remainder = storedLevel % 5;
                    if (remainder > 0) {
                        BoosterService.boostLevel -= remainder;
                    } else {
                        BoosterService.boostLevel = storedLevel - 5;
                    }
                }

                int value = BoosterService.boostLevel;
                saveBoost(value, value, context);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("boost", BoosterService.boostLevel);
                editor.apply();
                notificationViews.setTextViewText(R.id.textBoosterVol, String.valueOf(BoosterService.boostLevel));
                if (notificationViews != null) {
                    BoosterService.this.updateNotification(new Intent(context, Booster.class), context, notificationViews);
                }

            }
        };
        IntentFilter decreaseFilter = new IntentFilter();
        decreaseFilter.addAction(InfoWidget.actionBoosterM);
        BoosterService.this.registerReceiver(BoosterService.this.decreaseReceiver, decreaseFilter);

        // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an Activity.
        BoosterService.this.openReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Intent boosterIntent = new Intent();
                boosterIntent.setClass(context, Booster.class);
                boosterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(boosterIntent);

            }
        };
        IntentFilter openFilter = new IntentFilter();
        openFilter.addAction(InfoWidget.actionBoosterOpen);
        BoosterService.this.registerReceiver(BoosterService.this.openReceiver, openFilter);

        // Redraws the notification from the saved level without changing the enhancer.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BoosterService.boostLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt("boost", 0);
                notificationViews.setTextViewText(R.id.textBoosterVol, String.valueOf(BoosterService.boostLevel));
                if (notificationViews != null) {
                    BoosterService.this.updateNotification(new Intent(context, Booster.class), context, notificationViews);

                }
            }
        };
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction(InfoWidget.actionBoosterUpdate);
        BoosterService.this.registerReceiver(BoosterService.this.refreshReceiver, refreshFilter);

        // Runs after instance is set, so isRunning already reports true.
        BoostWidget.refreshWidgets(this);
    }

    /**
     * Clears instance before anything else, so isRunning reports false by the time the widgets
     * refresh below.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;

        try {
            if (loudnessEnhancer != null) {
                loudnessEnhancer.release();
            }
            releaseBassBoost();
        } catch (Exception ignored) {
        }

        // Each of these receivers was registered in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        BoosterService.this.unregisterReceiver(BoosterService.this.decreaseReceiver);
        BoosterService.this.unregisterReceiver(BoosterService.this.increaseReceiver);
        BoosterService.this.unregisterReceiver(BoosterService.this.openReceiver);
        BoosterService.this.unregisterReceiver(BoosterService.this.refreshReceiver);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the id-131 notification posted by onCreate and by the receivers.
        manager.cancel(131);
        this.notificationBuilder = null;
        BoostWidget.refreshWidgets(this);
        running = false;
        stopSelf();
        System.gc();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        BoostWidget.refreshWidgets(this);
    }

    /**
     * prefs must already be loaded by initAudioEffects, or reading it throws NullPointerException.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        applyBoostLevel(prefs.getInt("boost", 0));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int boostLevel;
        // Raises the priority of the thread that delivers start commands, which is the main
        // thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        instance = this;

        // Every start releases and rebuilds the enhancer, and the bass boost when it is enabled,
        // from the current preferences, and then reapplies the saved level.
        initAudioEffects(this.getApplicationContext());

        boostLevel = prefs.getInt("boost", 0);
        applyBoostLevel(boostLevel);
        running = true;
        // With START_STICKY the system recreates a killed service and may call this again with a
        // null intent, which is never read.
        return START_STICKY;
    }

    /**
     * Clearing instance makes isRunning report false at once, before stopSelf leads on to
     * onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        instance = null;
        BoostWidget.refreshWidgets(this);
        stopSelf();
    }

    /**
     * Disables the bass boost before release and nulls the field, so the next start builds a new
     * one.
     */
    private static void releaseBassBoost() {
        if (bassBoost != null) {
            bassBoost.setEnabled(false);
            bassBoost.release();
            bassBoost = null;
        }
    }

    /**
     * Uses the same disable-then-release order as releaseBassBoost; if either call throws, the
     * field keeps its old value.
     */
    private static void releaseEnhancer() {
        try {
            if (loudnessEnhancer != null) {
                loudnessEnhancer.setEnabled(false);
                loudnessEnhancer.release();
                loudnessEnhancer = null;
            }
        } catch (Exception ignored) {
        }
    }
}
