/*
 * Reads a headset's battery level in several steps. It requests a HEADSET proxy, disconnects the
 * device through the hidden disconnect method, and runs an HfpClient against handsfreeUuid. The
 * HfpClient's listener calls the hidden connect method again, on failure always and after a level
 * only when connectPhone is off. It then closes the proxy and forwards the callback to the outer
 * listener. stop closes the HfpClient connection only once start's proxy callback has created one.
 */
package com.lordevo.huawei.btmusic.batt.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Monitors a Bluetooth Headset battery level by reconnecting the headset through hidden BluetoothHeadset methods.
 */
public class ReflectiveHeadsetMonitor implements DeviceMonitor {
    private final Context context;
    /**
     * Assigned asynchronously in the proxy callback and null before it runs; stop reads it.
     */
    private HfpClient reader;
    private final LevelListener listener;

    /**
     * Read once, at construction, from the connectPhone preference (default false). When true, the
     * headset is not reconnected after a level.
     */
    boolean connectToPhone;

    public ReflectiveHeadsetMonitor(
            Context context, LevelListener listener, boolean sendBroadcast) {
        this.context = context;
        this.listener = listener;
        readPreferences(context);
    }

    private void readPreferences(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.getBoolean("connectHeadset", false);
        connectToPhone = prefs.getBoolean("connectPhone", false);
    }

    @Override
    public synchronized void start(@NonNull final BluetoothDeviceState deviceState) {
        // start is synchronized, but the work runs later in the proxy callback, outside that lock.
        BluetoothAdapter btAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        btAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {

            }
            @SuppressLint("PrivateApi")
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                BluetoothHeadset headset = (BluetoothHeadset) proxy;

                try {
                    // A failure to disconnect is ignored, and the read goes on.
                    headset.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class).invoke(headset, deviceState.getDevice());
                } catch (Exception ignored) {}

                final Method connectMethod;
                try {
                    // If the connect method cannot be found, the callback returns without creating
                    // a reader, and the outer listener gets no callback.
                    SystemClock.sleep(5);
                    connectMethod = headset.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                } catch (Exception e) {
                   e.printStackTrace();
                   return;
                }
                try {
                    // Wraps the outer listener so that the headset is reconnected and the proxy
                    // closed before the outer failure or level callback is forwarded.
                    reader = new HfpClient(context, false, new LevelListener() {
                        @Override
                        public void onProgress(BluetoothDeviceState bluetoothDeviceState, int progress) {
                            listener.onProgress(bluetoothDeviceState, progress);
                        }

                        @Override
                        public void onFailed(BluetoothDeviceState bluetoothDeviceState, int errorCode) {
                            try {
                                connectMethod.invoke(headset, bluetoothDeviceState.getDevice());
                            } catch (IllegalAccessException ignored) {
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                            // Unlike the level path, a failure always tries to reconnect. The
                            // proxy is closed before the failure is passed on.
                            btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            listener.onFailed(bluetoothDeviceState, errorCode);
                        }

                        @Override
                        public void onLevelChanged(BluetoothDeviceState bluetoothDeviceState, int level) {
                            if(!connectToPhone){
                                try {
                                    connectMethod.invoke(headset, bluetoothDeviceState.getDevice());

                                } catch (IllegalAccessException ignored) {
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The proxy is closed before the level is passed on, whether or not a
                            // reconnect was attempted.
                            btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            listener.onLevelChanged(bluetoothDeviceState, level);
                        }

                        @Override
                        public void onDeviceIdle(BluetoothDeviceState bluetoothDeviceState) {
                        }
                    });

                    // The connection is attempted only when HfpClient.connectAllowed is true.
                    // Otherwise start does nothing further until a failed connect, a battery or
                    // ERROR line, or the 20 s timeout in BatteryBTService sets the flag back to true.
                    if(HfpClient.connectAllowed)
                        reader.connect(deviceState, BatteryBTService.handsfreeUuid);
                } catch (Exception ignored) { }

            }
        }, BluetoothProfile.HEADSET);
    }

    @Override
    public void stop(@NonNull final BluetoothDeviceState deviceState) {
        // The field is read once into a local, so the null check and the close use the same
        // reader.
        HfpClient reader = this.reader;
        if (reader != null) {
            reader.closeConnection(2);
        }
    }

}
