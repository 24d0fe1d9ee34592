package com.lordevo.huawei.btmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.lordevo.huawei.btmusic.profile.ProfileUuids;
import com.lordevo.huawei.btmusic.ui.DeviceInfo;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the device list describes a paired device: icon and text from its class, or for audio
 * devices from their profiles, and the profile kind a tap stores.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothListFragmentTest {

    private final Set<BluetoothDevice> paired = new HashSet<>();

    private void pair(String address, int deviceClass, ParcelUuid... uuids) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setUuids(uuids);
        paired.add(device);
    }

    private static void check(DeviceInfo[] list, String address, int icon, String description, int audioType) {
        for (DeviceInfo info : list) {
            if (address.equals(info.address)) {
                assertEquals(address, icon, info.iconResId);
                assertEquals(address, description, info.description);
                assertEquals(address, audioType, info.audioType);
                return;
            }
        }
        throw new AssertionError(address + " not listed");
    }

    @Test
    public void iconTextAndProfileKindFollowClassAndProfiles() {
        ParcelUuid avrcp = ParcelUuid.fromString("0000110E-0000-1000-8000-00805F9B34FB");
        pair("00:00:00:00:00:01", BluetoothClass.Device.COMPUTER_LAPTOP);
        pair("00:00:00:00:00:02", BluetoothClass.Device.PHONE_SMART, ProfileUuids.AUDIO_SINK, ProfileUuids.HFP);
        pair("00:00:00:00:00:03", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, ProfileUuids.HFP, ProfileUuids.HSP);
        pair("00:00:00:00:00:04", BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, ProfileUuids.HFP);
        pair("00:00:00:00:00:05", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, avrcp, ProfileUuids.AUDIO_SINK);
        pair("00:00:00:00:00:06", BluetoothClass.Device.PERIPHERAL_KEYBOARD);
        pair("00:00:00:00:00:07", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        // a device without a class can't be described and is left out
        paired.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:08"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);

        DeviceInfo[] list = new BluetoothListFragment().loadBondedDevices("");

        assertEquals(7, list.length);
        check(list, "00:00:00:00:00:01", R.mipmap.ic_bt_comp, "COMPUTER", 0);
        // a phone keeps its class name and is never taken for a headset
        check(list, "00:00:00:00:00:02", R.mipmap.ic_bt_phone, "PHONE", 0);
        // the headset profile outranks hands-free for the icon; both are named
        check(list, "00:00:00:00:00:03", R.mipmap.ic_bt_head, "Hands-Free (HFP)\nHeadset (HSP)", 1);
        check(list, "00:00:00:00:00:04", R.mipmap.ic_bt_speak, "Hands-Free (HFP)", 1);
        // remote control is left out; A2DP alone is kind 3
        check(list, "00:00:00:00:00:05", R.mipmap.ic_bt_a2dp, "Advanced Audio Distribution (A2DP)", 3);
        check(list, "00:00:00:00:00:06", R.mipmap.ic_bt_keyboard, "KEYBOARD", 0);
        check(list, "00:00:00:00:00:07", R.mipmap.ic_bt_watch, "WEARABLE", 0);
    }
}
