package com.lordevo.huawei.btmusic;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.alarm.AlarmScheduler;

/**
 * Manifest receiver for headset and A2DP connection changes of the saved device. It keeps the
 * "connectHeadset" and "connectPhone" flags in step, tells the status tab, refreshes the widgets
 * and restarts the periodic battery check on a connect.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Set by MainActivity.onStart; BtDeviceAdapter recreates it after a device is picked.
     */
    public static MainActivity mainActivity;

    /**
     * Broadcasts for other devices are ignored. A connecting state shows the status tab's
     * spinner; any other state hides it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String headAddress = prefs.getString("btHeadAddress", "");
        if (device == null || !headAddress.equals(device.getAddress())) return;

        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        boolean connected = state == BluetoothProfile.STATE_CONNECTED;

        // commit writes synchronously, so the widgets and the status tab read the new value.
        SharedPreferences.Editor editor = prefs.edit();
        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            editor.putBoolean("connectHeadset", connected);
        } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            editor.putBoolean("connectPhone", connected);
        } else {
            return;
        }
        editor.commit();

        Intent btIntent = new Intent("mag.com.net.auto_bt.Message");
        try {
            btIntent.putExtra("btMessage", 4546);
            btIntent.putExtra("progress", state == BluetoothProfile.STATE_CONNECTING);
            context.sendBroadcast(btIntent);
        } catch (Exception ex) {
        }

        InfoWidget.updateWidgets(context);
        InfoWidgetBatsmall.updateWidgets(context);

        if (connected) {
            new AlarmScheduler(context.getApplicationContext()).reschedule();
        }
    }
}
