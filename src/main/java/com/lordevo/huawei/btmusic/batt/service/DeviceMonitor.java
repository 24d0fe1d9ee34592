package com.lordevo.huawei.btmusic.batt.service;

import androidx.annotation.NonNull;

import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

/**
 * Interface for classes for starting monitoring they way of Bluetooth Device battery status.
 */
public interface DeviceMonitor {

    /**
     * Start monitor for the device. Report result via {@link LevelListener}.
     *
     * @param deviceState Bluetooth Device State holding device information.
     */
    void start(@NonNull BluetoothDeviceState deviceState);

    /**
     * Stop monitor (Bluetooth connection and operation) for the device.
     *
     * @param deviceState Bluetooth Device State holding device information.
     */
    void stop(@NonNull BluetoothDeviceState deviceState);
}
