package com.lordevo.huawei.btmusic.batt.service;

import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

/**
 * Interface for notifying controlling Service about status of battery charge level reading.
 */
public interface LevelListener {

    /**
     * Called when a device has nothing to report. Both listeners in these files ignore it.
     */
    void onDeviceIdle(BluetoothDeviceState bluetoothDeviceState);

    void onLevelChanged(BluetoothDeviceState bluetoothDeviceState, int n);

    void onProgress(BluetoothDeviceState bluetoothDeviceState, int n);

    /**
     * The failure code is passed on as given. BatteryBTService treats 3, 4 and 5 as reasons to
     * mark the device inactive and try again.
     */
    void onFailed(BluetoothDeviceState bluetoothDeviceState, int n);
}
