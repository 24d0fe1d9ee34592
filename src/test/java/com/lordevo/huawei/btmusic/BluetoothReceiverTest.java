/*
 * Robolectric tests that feed headset and A2DP connection-state broadcasts, each tagged with a
 * device and a state, to the app's receivers. They check the preferences written, the status
 * broadcast sent and the timer work scheduled. setUp saves the headset address and a batt_time_up
 * of 1, and installs a test WorkManager so TimerWorker jobs can be counted by tag. Broadcasts for
 * any other address are expected to change nothing.
 */
package com.lordevo.huawei.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.lordevo.huawei.btmusic.alarm.TimerWorker;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest receiver that follows the saved headset's headset and A2DP connection broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {

    private static final String HEAD = "00:11:22:33:44:55";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // batt_time_up 1 turns the timer on, so a connect has a battery check to schedule.
        prefs.edit().putString("btHeadAddress", HEAD).putInt("batt_time_up", 1).commit();
        TestWorkManager.install(app);
    }

    private void send(String action, String address, int state) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        app.sendBroadcast(new Intent(action)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastStatusMessage() {
        // Walks the sent broadcasts from newest to oldest, so the latest status message is
        // returned; null when none was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("mag.com.net.auto_bt.Message".equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private int timerWork() throws Exception {
        // Counts every work item tagged with TimerWorker's class name, whatever its state.
        return WorkManager.getInstance(app).getWorkInfosByTag(TimerWorker.class.getName()).get().size();
    }

    @Test
    public void followsEachProfileOfTheSavedDeviceOnly() {
        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, "66:77:88:99:AA:BB", BluetoothProfile.STATE_CONNECTED);
        // A foreign device must leave connectHeadset unset, not merely false.
        assertFalse(prefs.contains("connectHeadset"));
        assertEquals(null, lastStatusMessage());

        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, HEAD, BluetoothProfile.STATE_CONNECTED);
        assertTrue(prefs.getBoolean("connectHeadset", false));
        // The headset profile alone does not touch the A2DP flag connectPhone.
        assertFalse(prefs.contains("connectPhone"));

        send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, HEAD, BluetoothProfile.STATE_CONNECTED);
        send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, HEAD, BluetoothProfile.STATE_DISCONNECTED);
        // The default of true proves the A2DP disconnect wrote false, while the headset flag set
        // through the other profile stays true.
        assertFalse(prefs.getBoolean("connectPhone", true));
        assertTrue(prefs.getBoolean("connectHeadset", false));
    }

    @Test
    public void tellsTheStatusTabAndRestartsTheBatteryCheckOnConnect() throws Exception {
        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, HEAD, BluetoothProfile.STATE_CONNECTING);
        // While connecting, the receiver is expected to send btMessage 4546 with progress true and
        // to schedule no work yet.
        assertEquals(4546, lastStatusMessage().getIntExtra("btMessage", 0));
        assertTrue(lastStatusMessage().getBooleanExtra("progress", false));
        assertEquals(0, timerWork());

        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, HEAD, BluetoothProfile.STATE_CONNECTED);
        // Once connected, progress turns false and exactly one timer job is scheduled.
        assertFalse(lastStatusMessage().getBooleanExtra("progress", true));
        assertEquals(1, timerWork());
    }
}
