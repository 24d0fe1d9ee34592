/*
 * Runs as one WorkManager job and, when it finds a connected device, queues the next run of
 * itself, so periodic battery checks form a chain of one-time requests. Each run can save the
 * current A2DP and headset profile states to preferences, then reads the headset address, the
 * time-up option and the connection flags. If an option is set and a profile is connected, it
 * restarts BatteryBTService for the saved device and enqueues a new run delayed by that option's
 * period. The id of that run goes into AlarmScheduler.pendingWorkId, where cancelPending can stop
 * the chain. Static fields carry the connection flags and address from one run to the next within
 * the same process.
 */
package com.lordevo.huawei.btmusic.alarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;
import com.lordevo.huawei.btmusic.batt.speak.TtsSpeakTask;

import java.util.concurrent.TimeUnit;

public class TimerWorker extends Worker {

    /**
     * Static and set only by loadPreferences. The start and stop methods call equals on it, so it
     * must be loaded before they run.
     */
    private static String headAddress;
    /**
     * Time-up option 0 to 5; 0 means no periodic check.
     */
    int battTimeUp=0;
    /**
     * Static, so the values from the previous run in this process feed the wasConnected check in
     * doWork.
     */
    private static boolean phoneConnected;
    public static boolean headsetConnected;
    public static Context appContext;

    public TimerWorker(Context context, WorkerParameters params) {
        super(context, params);
        appContext=context;
    }

    private void loadPreferences(Context appContext){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        headAddress = sharedPref.getString("btHeadAddress", "");
        battTimeUp = sharedPref.getInt("batt_time_up",0);
        phoneConnected = sharedPref.getBoolean("connectPhone", false);
        headsetConnected = sharedPref.getBoolean("connectHeadset", false);
    }

    /**
     * Each flag is true only for STATE_CONNECTED; connecting and disconnecting states are saved as
     * false. A2DP is saved under connectPhone and the headset under connectHeadset, the keys the
     * status screen reads.
     */
    public void saveConnectionState(Context appContext) {
        int stateA2dp = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
        boolean a2dpConnected = false;
        if (stateA2dp != BluetoothProfile.STATE_DISCONNECTED)
            a2dpConnected = stateA2dp == BluetoothProfile.STATE_CONNECTED;
        int stateHead = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
        boolean headsetProfileConnected = false;
        if (stateHead != BluetoothProfile.STATE_DISCONNECTED)
            headsetProfileConnected = stateHead == BluetoothProfile.STATE_CONNECTED;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putBoolean("connectHeadset", headsetProfileConnected);
        editor.putBoolean("connectPhone", a2dpConnected);
        editor.apply();
    }

    /**
     * Stops any running instance first, then starts one only for a non-empty address.
     * TtsSpeakTask.enabled is set only when the start did not throw.
     */
    public void startBatteryService(Context appContext) {
        stopBatteryService(getApplicationContext());
        if (!headAddress.equals("")) {
            try {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
                Intent serviceIntent = new Intent();
                // From API 26 (O), the start goes through ContextCompat.startForegroundService with an explicit component.
                // Older versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ComponentName component = new ComponentName(getApplicationContext().getPackageName(), BatteryBTService.class.getName());
                    serviceIntent.putExtra("device.extra", device);
                    serviceIntent.putExtra("device.new", true);
                    ContextCompat.startForegroundService(getApplicationContext(), serviceIntent.setComponent(component));
                } else {
                    getApplicationContext().startService(new Intent(getApplicationContext(), BatteryBTService.class)
                            .putExtra("device.extra", device)
                            .putExtra("device.new", true));
                }
                TtsSpeakTask.enabled = true;
            } catch (Exception ex) {

            }
        }
    }

    /**
     * stopService identifies the service by its component, so the extras have no effect on which
     * service stops.
     */
    public void stopBatteryService(Context appContext) {
        if (!headAddress.equals("")) {
            try {
                BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = mBTAdapter.getRemoteDevice(headAddress);
                appContext.stopService(new Intent(appContext, BatteryBTService.class)
                        .putExtra("device.extra", device)
                        .putExtra("device.new", true));
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @Override
    public ListenableWorker.Result doWork() {
        int period = 1200;
        appContext = getApplicationContext();
        // In a fresh process both statics are false, so the first run always queries the adapter.
        // Once a run has loaded a connected flag, later runs skip the query and rely on the saved
        // values.
        boolean wasConnected = (phoneConnected|headsetConnected);
        if(!wasConnected) saveConnectionState(appContext);

        // This must run before startBatteryService, because that method needs headAddress loaded.
        loadPreferences(appContext);

        // When the option is 0 or nothing is connected, no next run is queued, and the chain ends
        // until AlarmScheduler.reschedule starts it again.
        if (battTimeUp>0 & (phoneConnected|headsetConnected)) {
            startBatteryService(appContext);
            switch (battTimeUp) {
                case 1:
                    period = 180; break;
                case 2:
                    period = 300; break;
                case 3:
                    period = 600; break;
                case 4:
                    period = 1200; break;
                case 5:
                    period = 1800; break;
            }
            WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> timerWorkRequestBuilder =
                    new OneTimeWorkRequest.Builder(TimerWorker.class);
            // Option 3, for example, gives 600 s, so the next run comes about ten minutes later;
            // an option outside 1 to 5 keeps 1200 s.
            OneTimeWorkRequest myWorkRequest = timerWorkRequestBuilder.setInitialDelay(period, TimeUnit.SECONDS).build();
            AlarmScheduler.pendingWorkId = myWorkRequest.getId();
            WorkManager.getInstance(getApplicationContext()).enqueue(myWorkRequest);
        }
        // Success is returned in every case, so WorkManager does not retry this run.
        return ListenableWorker.Result.success();
    }
}
