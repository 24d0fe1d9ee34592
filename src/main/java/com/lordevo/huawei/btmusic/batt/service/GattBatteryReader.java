/*
 * Reads a device's battery level once over Bluetooth LE GATT and reports progress, the level and
 * the outcome to a LevelListener. start opens the connection, and the callbacks then run connect,
 * service discovery, characteristic read and close in that order, reporting progress 20, 40, 60
 * and 80 along the way. Each failure path, and a completed read, goes through finishRead, which
 * closes the link and reports either idle or a failure code. The open connection is held in a
 * static field, so every reader shares one link and a new start closes whatever any reader left
 * open.
 */
package com.lordevo.huawei.btmusic.batt.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GattBatteryReader implements DeviceMonitor {
    /**
     * Standard Battery Service; it is looked up first, and the FEE0 service is searched only when
     * it is absent.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID MI_SERVICE = UUID.fromString("0000FEE0-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Battery Level characteristic; the vendor and alternative characteristics are tried
     * after it, in that order.
     */
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID VENDOR_BATTERY_CHARACTERISTIC = UUID.fromString("0000FF0C-0000-1000-8000-00805f9b34fb");
    private static final UUID ALT_BATTERY_CHARACTERISTIC = UUID.fromString("00000006-0000-3512-2118-0009af100700");
    /**
     * Byte offset of the level inside a characteristic's value; a characteristic not in this map
     * is read at offset 0.
     */
    private static final Map<UUID, Integer> UUID_FORMATS = new UuidFormatMap();
    private static BluetoothGatt gatt;

    private Context context;
    private LevelListener listener;

    public GattBatteryReader(Context context, LevelListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Code 0 reports idle, any other code reports failure: 1 connection lost, 2 stopped, 3
     * discovery status 129 or 133, 4 no battery or FEE0 service, 5 no battery characteristic, 6
     * the characteristic read gave no value.
     */
    private void finishRead(final BluetoothDeviceState device, int code) {
        // Exceptions from close or disconnect are swallowed so that the listener still hears the
        // result when the link is already gone.
        try {
            if (gatt != null) {
                gatt.close();
                gatt.disconnect();
            }
        } catch (Exception ignored) {
        }

        if (code != 0) {
            listener.onFailed(device, code);
        } else {
            listener.onDeviceIdle(device);
        }

    }

    private void closeGatt(){
        try {
            if (gatt != null) {
                gatt.close();
                gatt.disconnect();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void start(final BluetoothDeviceState device) {

        // Closes any link left by an earlier read before opening a new one; as a side effect the
        // listener first receives onDeviceIdle for this device.
        finishRead(device, 0);

        listener.onProgress(device, 20);
        SystemClock.sleep(50);

        // The false argument asks for a direct connection rather than an automatic one made when
        // the device becomes available.
        gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
                try {
                    listener.onProgress(device, 80);
                    // Example: for the alternative characteristic the offset is 1, so the level is
                    // the second byte read as unsigned 0 to 255; other characteristics use byte 0.
                    Integer offset = UUID_FORMATS.get(bluetoothGattCharacteristic.getUuid());
                    // If the value is too short for the offset, getIntValue returns null, unboxing
                    // it throws, and the catch reports code 6.
                    int level = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset != null ? offset : 0);
                    listener.onLevelChanged(device, level);

                    closeGatt();

                    Log.d("GattBatteryReader", "Уровень = " + level + "%");

                    SystemClock.sleep(100);
                    finishRead(device, 0);
                }
                catch (Exception ignored)
                {
                    finishRead(device, 6);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
                try {
                    // Any new state other than connected is treated as a lost connection and
                    // reported as failure 1.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        listener.onProgress(device, 40);
                        bluetoothGatt.discoverServices();
                        SystemClock.sleep(100);
                    } else {
                        Log.d("GattBatteryReader", "Сбой соединения");
                        finishRead(device, 1);
                        closeGatt();
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                try {
                    listener.onProgress(device, 60);
                    // Only statuses 129 and 133 end the read here; any other status goes on to the
                    // service lookup.
                    if (status == 129 || status == 133) {
                        finishRead(device, 3);
                        closeGatt();
                        return;
                    }

                    SystemClock.sleep(300);

                    BluetoothGattService bluetoothGattService = bluetoothGatt.getService(BATTERY_SERVICE);
                    // The assignment inside the condition looks up FEE0 only when the battery
                    // service is missing and keeps whichever service was found for the
                    // characteristic search.
                    if (bluetoothGattService == null && (bluetoothGattService = bluetoothGatt.getService(MI_SERVICE)) == null) {
                        Log.d("GattBatteryReader", "Устройство не поддерживает аккумулятор");
                        finishRead(device, 4);
                        closeGatt();
                        return;
                    }

                    // The device is marked active as soon as a battery-capable service exists,
                    // even if no characteristic is found below.
                    device.setActive(true);
                    BluetoothGattCharacteristic batteryLevel = bluetoothGattService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
                    if (batteryLevel == null) {
                        batteryLevel = bluetoothGattService.getCharacteristic(VENDOR_BATTERY_CHARACTERISTIC);
                    }

                    if (batteryLevel == null) {
                        batteryLevel = bluetoothGattService.getCharacteristic(ALT_BATTERY_CHARACTERISTIC);
                    }

                    if (batteryLevel == null) {
                        Log.d("GattBatteryReader", "Устройство не имеет характеристики батареи");
                        finishRead(device, 5);
                        closeGatt();
                        return;
                    }

                    // The level arrives later in onCharacteristicRead, which reports it and
                    // finishes the read.
                    bluetoothGatt.readCharacteristic(batteryLevel);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void stop(BluetoothDeviceState device) {
        // Closes the link and reports failure code 2.
        finishRead(device, 2);
    }

    /**
     * Holds the single non-zero offset; it is filled once when the class initializes.
     */
    static class UuidFormatMap extends HashMap<UUID, Integer> {
        UuidFormatMap() {
            put(GattBatteryReader.ALT_BATTERY_CHARACTERISTIC, 1);
        }
    }
}
