package com.lordevo.huawei.btmusic.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Connects or disconnects one profile of the saved headset ("btHeadAddress") through the hidden
 * connect / disconnect methods of the profile proxy, called by reflection.
 */
public class ProfileConnector {

    private final Context context;

    public ProfileConnector(Context context) {
        this.context = context;
    }

    /**
     * Profile 1 is the headset (calls) profile and 2 is A2DP (media audio).
     */
    public void connectProfile(int profile) {
        callProfileMethod(profile, "connect");
    }

    public void disconnectProfile(int profile) {
        callProfileMethod(profile, "disconnect");
    }

    /**
     * Only HEADSET and A2DP proxies have the hidden connect(BluetoothDevice) and
     * disconnect(BluetoothDevice) methods, so any other id (InfoWidget also passes 3) does
     * nothing. The proxy arrives asynchronously; the method is invoked in onServiceConnected and
     * the proxy is closed right after. A missing adapter, an empty or malformed address and any
     * reflection failure are ignored.
     */
    private void callProfileMethod(final int profile, final String methodName) {
        if (profile != BluetoothProfile.HEADSET && profile != BluetoothProfile.A2DP) return;
        try {
            String address = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("btHeadAddress", "");
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || address.equals("")) return;
            final BluetoothDevice device = adapter.getRemoteDevice(address);

            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @SuppressLint("PrivateApi")
                @Override
                public void onServiceConnected(int profileId, BluetoothProfile proxy) {
                    try {
                        proxy.getClass().getDeclaredMethod(methodName, BluetoothDevice.class)
                                .invoke(proxy, device);
                    } catch (Exception ignored) {
                    }
                    try {
                        adapter.closeProfileProxy(profileId, proxy);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onServiceDisconnected(int profileId) {
                }
            }, profile);
        } catch (Exception ignored) {
        }
    }
}
