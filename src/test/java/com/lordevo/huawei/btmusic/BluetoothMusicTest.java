/*
 * Robolectric tests of the BluetoothMusic service for a saved headset. They cover battery-level
 * broadcasts, vendor headset events, track changes, receiver registration, repeat timing, timer
 * text and battery icon choice. setUp saves the headset address and name, then starts the service
 * so its receivers are registered. sendHeadsetBroadcast tags each broadcast with that device and
 * delivers it by idling the main looper. Results are read back from shared preferences, the
 * notification with id 101, the text-to-speech shadow, toasts and the started-service queue.
 */
package com.lordevo.huawei.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMusicTest {
    private static final String ADDRESS = "00:11:67:12:08:3B";
    private Application app;
    private SharedPreferences prefs;
    private BluetoothMusic service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("btHeadAddress", ADDRESS).putString("btHeadName", "WH-1000").commit();
        // startCommand(0, 1) runs onStartCommand, leaving the service started with its receivers
        // in place for every test.
        service = Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1).get();
    }

    private void sendHeadsetBroadcast(Intent intent) {
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The extra key is the literal value of BluetoothDevice.EXTRA_DEVICE.
        app.sendBroadcast(intent.putExtra("android.bluetooth.device.extra.DEVICE", headset));
        // Delivery happens only when the paused main looper is idled, so the asserts that follow
        // see the receiver's effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryLevelChangedIsStoredShownAndSpoken() {
        prefs.edit().putBoolean("switchspeak", true).commit();
        // AsyncTask work now runs inline on the calling thread, so anything the service hands to
        // an AsyncTask has finished before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        sendHeadsetBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 70));

        assertEquals(70, prefs.getInt("levelBT", -1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(101);
        // The notification's RemoteViews is inflated into a throwaway parent so its battery text
        // can be read like an ordinary view.
        TextView level = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.txtNotifBat);
        assertEquals("70%", level.getText().toString());
        // the speech engine comes up and the level is spoken with the default text
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not complete engine setup by itself; calling onInit with SUCCESS lets
        // the queued text be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Headset battery 70%", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void vendorHeadsetEventTakesTheLevelFromItsThirdArgument() {
        String event = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";
        String args = "android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS";
        // For the arguments {2, 1, 7, 2, 0} the test expects 80 stored, taken from the third
        // argument, 7.
        sendHeadsetBroadcast(new Intent(event).putExtra(args, new Object[]{2, 1, 7, 2, 0}));
        assertEquals(80, prefs.getInt("levelBT", -1));
        // too few arguments: no level, the last one stays
        sendHeadsetBroadcast(new Intent(event).putExtra(args, new Object[]{1, 1}));
        assertEquals(80, prefs.getInt("levelBT", -1));
    }

    @Test
    public void trackChangeWhileConnectedStartsABatteryCheck() throws Exception {
        prefs.edit().putBoolean("speakTrek", true).putBoolean("connectHeadset", true).commit();
        app.sendBroadcast(new Intent("com.android.music.metachanged"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.battreak), ShadowToast.getTextOfLatestToast());

        Intent started = shadowOf(app).getNextStartedService();
        // Polls at most 100 times with 20 ms sleeps, about 2 s, well past the half-second delay;
        // started stays null until the delayed start happens.
        for (int i = 0; i < 100 && started == null; i++) {   // the check starts half a second later
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(BatteryBTService.class.getName(), started.getComponent().getClassName());
        // The battery service receives the saved headset as the device.extra parcelable.
        assertEquals(ADDRESS, started.<BluetoothDevice>getParcelableExtra("device.extra").getAddress());
    }

    @Test
    public void receiversAreRegisteredOnceAndLetGoOnDestroy() {
        // A second onStartCommand with start id 2 must not register the receivers again, so each
        // action is expected to have exactly one receiver.
        service.onStartCommand(new Intent(), 0, 2);
        Intent[] broadcasts = {new Intent("mag.com.batt.Message"), new Intent("BTNotificationReceiver"),
                new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)};
        for (Intent broadcast : broadcasts) {
            assertEquals(broadcast.getAction(), 1, shadowOf(app).getReceiversForIntent(broadcast).size());
        }
        service.onDestroy();
        for (Intent broadcast : broadcasts) {
            assertEquals(broadcast.getAction(), 0, shadowOf(app).getReceiversForIntent(broadcast).size());
        }
        // After onDestroy no receiver for the battery-level action remains either.
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")).size());
    }

    @Test
    public void repeatIsDueOnlyAfterTheChosenPause() {
        // The last repeat was 15 s ago: longer than the 5 s and 10 s pauses, shorter than the 20 s
        // and one-minute ones.
        prefs.edit().putLong("timeTreakRepit", System.currentTimeMillis() - 15000).commit();
        // With no treak_time saved the setting reads as 0.
        assertTrue(BluetoothMusic.isRepeatDue(app, 0));             // 0: 5 s
        assertFalse(BluetoothMusic.isRepeatDue(app, 1));            // a level or track change waits 20 s
        prefs.edit().putInt("treak_time", 1).commit();
        assertTrue(BluetoothMusic.isRepeatDue(app, 0));             // 1: 10 s
        assertFalse(BluetoothMusic.isRepeatDue(app, 1));
        prefs.edit().putInt("treak_time", 2).commit();
        assertFalse(BluetoothMusic.isRepeatDue(app, 0));            // 2: one minute
        // 200 s ago passes the one-minute pause but not the ten-minute pause of setting 4.
        prefs.edit().putLong("timeTreakRepit", System.currentTimeMillis() - 200000).commit();
        assertTrue(BluetoothMusic.isRepeatDue(app, 1));
        prefs.edit().putInt("treak_time", 4).commit();
        assertFalse(BluetoothMusic.isRepeatDue(app, 1));            // 4: ten minutes
    }

    @Test
    public void timerTextFollowsTheTimeUpSetting() {
        // No batt_time_up saved reads as OFF; 1 gives 3 min. and 5 gives 30 min.
        assertEquals("OFF", service.getTimeUpText(app));
        prefs.edit().putInt("batt_time_up", 1).commit();
        assertEquals("3 min.", service.getTimeUpText(app));
        prefs.edit().putInt("batt_time_up", 5).commit();
        assertEquals("30 min.", service.getTimeUpText(app));
    }

    @Test
    public void batteryIconFollowsLevelAndChosenSet() {
        // -1 is an unknown level and 0 the empty outline; the boundary between the 40 and 50 icons
        // lies between 44 and 45.
        assertEquals(R.drawable.battery_unknown, BluetoothMusic.getBatteryIcon(-1, true));
        assertEquals(R.drawable.battery_outline, BluetoothMusic.getBatteryIcon(0, true));
        assertEquals(R.drawable.battery_40, BluetoothMusic.getBatteryIcon(44, true));
        assertEquals(R.drawable.battery_50, BluetoothMusic.getBatteryIcon(45, true));
        assertEquals(R.drawable.battery_white, BluetoothMusic.getBatteryIcon(100, false));
        // With no batt_icon saved the iw set is used; 1 picks the iq set and 0 the white battery
        // set, and -1 shows the A2DP notification icon instead of a level.
        assertEquals(R.drawable.iw80, BluetoothMusic.getBatteryIconFromPrefs(app, 80, true));
        prefs.edit().putInt("batt_icon", 1).commit();
        assertEquals(R.drawable.iq80, BluetoothMusic.getBatteryIconFromPrefs(app, 80, true));
        prefs.edit().putInt("batt_icon", 0).commit();
        assertEquals(R.drawable.battery_80_white, BluetoothMusic.getBatteryIconFromPrefs(app, 80, true));
        assertEquals(R.drawable.ic_notbt_a2dp, BluetoothMusic.getBatteryIconFromPrefs(app, -1, true));
    }
}
