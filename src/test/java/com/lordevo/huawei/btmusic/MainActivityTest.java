/*
 * Robolectric tests that drive MainActivity through its views. They cover the paired-device list
 * on page two, the status tab's battery display, the connect and disconnect buttons, the power
 * switch, the timer and theme spinners on page three, the reset dialog and the two volume sliders.
 * launch() sets the activity up, makes it visible and idles the main looper so posted work has
 * run. Two fakes fill gaps in the shadows: FakeProxy records hidden connect and disconnect calls
 * on the headset and A2DP proxies, and StreamLevels stores stream volumes. Results are read from
 * preferences, view text and icons, service queues and WorkManager.
 */
package com.lordevo.huawei.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.lordevo.huawei.btmusic.alarm.TimerWorker;
import com.lordevo.huawei.btmusic.profile.ProfileUuids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The main screen as a user meets it: the device list, the status tab, the power switch, page
 * three, the reset dialog and the volume sliders.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HEAD = "00:11:22:33:44:55";

    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The test WorkManager is installed before launch so timer work scheduled by the activity
        // can be counted.
        TestWorkManager.install(app);
    }

    private MainActivity launch() {
        // setup() carries the activity through create, start, postCreate and resume; visible()
        // attaches its window so views can be clicked and measured.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs everything posted to the paused main looper, such as broadcast deliveries and
        // activity recreations.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int iconOf(View root, int id) {
        // Reads which resource id the ImageView's drawable was created from.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deviceListShowsPairedDeviceAndTapMakesItTheHeadset() {
        BluetoothDevice buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEAD);
        shadowOf(buds).setName("Buds");
        shadowOf(buds).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        shadowOf(buds).setUuids(new ParcelUuid[]{ProfileUuids.HFP, ProfileUuids.AUDIO_SINK});
        // The bonded set holds only these buds, so the list's first child is their row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(buds));
        MainActivity main = launch();
        ViewPager pager = main.findViewById(R.id.container);
        // Page index 1 is the device list.
        pager.setCurrentItem(1, false);
        idle();

        RecyclerView list = main.findViewById(R.id.list_catalog);
        View row = list.getChildAt(0);
        assertEquals("Buds", text(row, R.id.textName));
        // The description names each supported profile on its own line, HFP before A2DP, and the
        // icon is the A2DP one.
        assertEquals("Hands-Free (HFP)\nAdvanced Audio Distribution (A2DP)", text(row, R.id.textTime));
        assertEquals(R.mipmap.ic_bt_a2dp, iconOf(row, R.id.btIcon));

        // A tap stores the name and address, sets both profile flags from the UUIDs and returns
        // the pager to page 0.
        row.performClick();
        assertEquals("Buds", prefs.getString("btHeadName", null));
        assertEquals(HEAD, prefs.getString("btHeadAddress", null));
        assertTrue(prefs.getBoolean("blPROFILE_HEADSET", false));
        assertTrue(prefs.getBoolean("blPROFILE_A2DP", false));
        assertEquals(0, pager.getCurrentItem());
        // the screen is recreated and its status tab names the new headset
        idle();
        // The recreated activity is a new instance, and its status tab ends with the saved name.
        assertNotSame(main, controller.get());
        assertTrue(text(controller.get().getWindow().getDecorView(), R.id.textViewheadset).endsWith("Buds"));
    }

    @Test
    public void statusTabShowsBroadcastLevel() {
        MainActivity main = launch();
        // The test sends btMessage 7576 with level 80 and expects 80% as the text and b80 as the
        // icon.
        app.sendBroadcast(new Intent("mag.com.battery.Level").putExtra("btMessage", 7576).putExtra("level", 80));
        idle();
        assertEquals("80%", text(main.getWindow().getDecorView(), R.id.bt_on_Batt));
        assertEquals(R.drawable.b80, iconOf(main.getWindow().getDecorView(), R.id.imageBattbt));

        // with no headset saved no check can start, so the button stays instead of a progress bar
        main.findViewById(R.id.bt_on_Batt).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_on_Batt).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBattFrg).getVisibility());
    }

    /**
     * A profile proxy with the hidden connect and disconnect methods. The system hands out a new
     * proxy for every request, while the adapter's shadow forgets a closed one, so each call
     * leaves a fresh proxy behind for the next request.
     */
    public static class FakeProxy implements BluetoothProfile {
        /**
         * The BluetoothProfile constant, 1 for HEADSET and 2 for A2DP, which prefixes each
         * recorded call.
         */
        private final int profile;
        private final List<String> calls;

        FakeProxy(int profile, List<String> calls) {
            this.profile = profile;
            this.calls = calls;
            // Registering in the constructor makes this the proxy the adapter shadow hands out for
            // its profile.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(profile, this);
        }

        public boolean connect(BluetoothDevice device) {
            return record("connect " + device.getAddress());
        }

        public boolean disconnect(BluetoothDevice device) {
            return record("disconnect " + device.getAddress());
        }

        private boolean record(String call) {
            calls.add(profile + " " + call);
            // The replacement shares the same calls list, so the whole click sequence lands in one
            // ordered list.
            new FakeProxy(profile, calls);
            return true;
        }

        @Override public List<BluetoothDevice> getConnectedDevices() { return new ArrayList<>(); }
        @Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return new ArrayList<>(); }
        @Override public int getConnectionState(BluetoothDevice device) { return STATE_DISCONNECTED; }
        @Override public void onServiceConnected(android.os.IBinder service) { }
        @Override public void onServiceDisconnected() { }
        @Override public BluetoothAdapter getAdapter() { return BluetoothAdapter.getDefaultAdapter(); }
    }

    @Test
    public void connectButtonsReachTheProfileProxies() {
        // The buttons act on the saved headset, so an address must exist before launch.
        prefs.edit().putString("btHeadAddress", HEAD).commit();
        List<String> calls = new ArrayList<>();
        new FakeProxy(BluetoothProfile.HEADSET, calls);
        new FakeProxy(BluetoothProfile.A2DP, calls);
        MainActivity main = launch();

        main.findViewById(R.id.bt_on_Headset).performClick();
        main.findViewById(R.id.bt_on_A2DP).performClick();
        main.findViewById(R.id.bt_off_Headset).performClick();
        // Each connect button first disconnects, then connects its profile; the headset off button
        // disconnects both profiles, headset first, then A2DP.
        assertEquals(Arrays.asList(
                "1 disconnect " + HEAD, "1 connect " + HEAD,
                "2 disconnect " + HEAD, "2 connect " + HEAD,
                "1 disconnect " + HEAD, "2 disconnect " + HEAD), calls);
        // profileConnect is expected to hold 2 after this sequence of clicks.
        assertEquals(2, prefs.getInt("profileConnect", 0));
    }

    @Test
    public void powerSwitchStopsAndStartsBluetoothMusic() {
        MainActivity main = launch();
        ShadowApplication shadowApp = shadowOf(app);
        // Clears services started during launch so the next queue entries come from the switch.
        shadowApp.clearStartedServices();
        Switch power = main.findViewById(R.id.switchOn);

        // From the default on state, the first click stops BluetoothMusic and saves flagPower
        // false; the second starts it again and saves true.
        power.performClick();
        assertEquals(BluetoothMusic.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("flagPower", true));

        power.performClick();
        assertEquals(BluetoothMusic.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("flagPower", false));
    }

    @Test
    public void pageThreeSetsTimerAndTheme() throws Exception {
        MainActivity main = launch();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2, false);
        idle();

        ((Spinner) main.findViewById(R.id.spinnerBattTimeUp)).setSelection(1);
        idle();
        // Selection 1 saves batt_time_up 1 and schedules one TimerWorker job.
        assertEquals(1, prefs.getInt("batt_time_up", 0));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(TimerWorker.class.getName()).get().size());

        ((Spinner) main.findViewById(R.id.spinnerTheme)).setSelection(2);
        idle();
        assertEquals(2, prefs.getInt("mytheme", 0));
        // A theme change recreates the activity, and the new index is kept in the static
        // themeIndex.
        assertNotSame(main, controller.get());
        assertEquals(2, MainActivity.themeIndex);
    }

    @Test
    public void resetDialogClearsSettings() {
        prefs.edit().putString("btHeadAddress", HEAD).putInt("batt_time_up", 3).commit();
        MainActivity main = launch();
        // Clears the services started at launch before the dialog is used.
        shadowOf(app).clearStartedServices();

        // The reset icon lives in the action bar's custom view, not in the content layout.
        main.getSupportActionBar().getCustomView().findViewById(R.id.imgActReset).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runs the click only: OK also posts a process exit 4 s later, which must never run here
        idle();

        // OK removes the saved keys and stops BluetoothMusic.
        assertFalse(prefs.contains("btHeadAddress"));
        assertFalse(prefs.contains("batt_time_up"));
        assertEquals(BluetoothMusic.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Robolectric's audio shadow keeps no Bluetooth SCO stream (6); this one keeps every level. */
    public static class StreamLevels extends AudioManager {
        /**
         * Keyed by stream type; a stream never set reads 0.
         */
        final Map<Integer, Integer> levels = new HashMap<>();

        StreamLevels(Context context) {
            super(context);
        }

        /**
         * Every stream reports a maximum of 15, so progress values up to 15 pass through as
         * levels.
         */
        @Override public int getStreamMaxVolume(int stream) { return 15; }
        @Override public int getStreamVolume(int stream) { return levels.getOrDefault(stream, 0); }
        @Override public void setStreamVolume(int stream, int index, int flags) { levels.put(stream, index); }
    }

    @Test
    public void slidersSetStreamVolumes() {
        controller = Robolectric.buildActivity(MainActivity.class);
        StreamLevels audio = new StreamLevels(app);
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).setSystemService(Context.AUDIO_SERVICE, audio);
        MainActivity main = controller.setup().visible().get();

        SeekBar bt = main.findViewById(R.id.seekBarBT);
        bt.setProgress(3);
        // A touch-down follows setProgress on each slider; the stored levels are checked only
        // after both.
        bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        SeekBar media = main.findViewById(R.id.seekBarVolume);
        media.setProgress(9);
        media.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        // The Bluetooth slider's level lands in stream 6 and the media slider's in STREAM_MUSIC.
        assertEquals(3, (int) audio.levels.get(6));
        assertEquals(9, (int) audio.levels.get(AudioManager.STREAM_MUSIC));
    }
}
