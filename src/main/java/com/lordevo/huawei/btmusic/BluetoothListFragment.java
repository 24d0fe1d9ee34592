/*
 * Lists the phone's bonded Bluetooth devices in a RecyclerView. Each time the fragment starts,
 * refreshDevices calls loadBondedDevices and stores the result in the static devices array. It
 * then sends a message with arg1 10 to handler, which turns that array into BtDeviceItem rows and
 * installs a new BtDeviceAdapter. loadBondedDevices builds each entry in three steps.
 * describeDevice picks the icon and description from the major device class, or from the
 * advertised profile UUIDs through ProfileUuids and ProfileNames. matchesProfile sets audioType,
 * and BluetoothServiceHelper supplies the display name.
 */
package com.lordevo.huawei.btmusic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordevo.huawei.btmusic.profile.ProfileNames;
import com.lordevo.huawei.btmusic.profile.ProfileUuids;
import com.lordevo.huawei.btmusic.bluetooth.BluetoothServiceHelper;
import com.lordevo.huawei.btmusic.ui.BtDeviceAdapter;
import com.lordevo.huawei.btmusic.ui.DeviceInfo;
import com.lordevo.huawei.btmusic.ui.BtDeviceItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 *  Fragment listing the paired Bluetooth devices.
 */
public class BluetoothListFragment extends Fragment {
    private View rootView;

    RecyclerView recyclerView;

    public static DeviceInfo[] devices;
    /**
     * Runs on the looper of the thread that created the fragment, so the list is rebuilt there and
     * not inside refreshDevices itself.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 10 is the only code refreshDevices sends; other messages fall through and return
            // false.
            if (msg.arg1 == 10) {
                try {
                    // A fresh layout manager and adapter are installed on every refresh, replacing
                    // the previous ones.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

                    layoutManager.setOrientation(RecyclerView.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);

                    List<BtDeviceItem> items = new ArrayList<BtDeviceItem>();

                    // A null array (no bonded devices, or loading failed) ends the message here,
                    // after the layout manager is set but before any adapter is set, so the rows
                    // from the previous refresh stay on screen.
                    if (devices == null)
                        return true;

                    // loadBondedDevices leaves out the devices it failed to describe.
                    for (int i = 0; i < devices.length; i++) {

                        // Rows follow the array order, and the shown index is the slot in the
                        // trimmed array, not a position among all bonded devices.
                        items.add(new BtDeviceItem(
                                String.valueOf(devices[i].index),
                                devices[i].name,
                                devices[i].description,
                                devices[i].iconResId,
                                devices[i].address,
                                devices[i].audioType
                        ));
                    }

                    BtDeviceAdapter adapter = new BtDeviceAdapter(getActivity(), items);

                    recyclerView.setAdapter(adapter);
                } catch (Exception ex) {

                }
            }
            return false;
        }
    });

    /**
     * Returns early for AUDIO_VIDEO and PERIPHERAL so that the description built from the profiles
     * is not overwritten by the class word at the end.
     */
    private DeviceInfo describeDevice(BluetoothDevice dev) {
        DeviceInfo elem = new DeviceInfo();

        // Kept as the description when the major class matches none of the cases.
        String dType = "unknown!";

        // If the device reports no class, the next call throws, and loadBondedDevices drops this
        // device.
        BluetoothClass c = dev.getBluetoothClass();

        int majorClass = c.getMajorDeviceClass();

        // Default icon, which stays for the classes below that set none of their own.
        elem.iconResId = R.mipmap.ic_bt_device;

        switch (majorClass) {
            case BluetoothClass.Device.Major.COMPUTER:
                dType = "COMPUTER";
                elem.iconResId = R.mipmap.ic_bt_comp;
                break;
            case BluetoothClass.Device.Major.PHONE:
                dType = "PHONE";
                elem.iconResId = R.mipmap.ic_bt_phone;
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                dType = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                // The device type is derived from the advertised profile UUIDs
                ParcelUuid[] uuids = dev.getUuids();

                // Only a profile id below this limit may still set the icon
                int iconLimit = 100;
                if (uuids != null) {
                    for (ParcelUuid p : uuids) {
                        try {
                            if (p == null)
                                continue;

                            if(p.getUuid()==null)
                                continue;

                            // The UUID is rebuilt from its string form before the lookup; any
                            // exception here skips only this UUID, through the empty catch.
                            int profileId = ProfileUuids.getProfileId(ParcelUuid.fromString(p.getUuid().toString()));

                            // Ids above 14 and id 2 add neither an icon nor a name.
                            if ((profileId > 14) |
                                    (profileId == 2))
                                continue;

                            // Only a2dp, speaker and headset profiles choose the icon
                            if ((profileId == 1)
                                    & (profileId < iconLimit)) {
                                elem.iconResId = R.mipmap.ic_bt_a2dp;
                                iconLimit = profileId;
                            }

                            if ((profileId == 10)
                                    & (profileId < iconLimit)) {
                                elem.iconResId = R.mipmap.ic_bt_speak;
                                iconLimit = 14;
                            }

                            if ((profileId == 13)
                                    & (profileId < iconLimit)) {
                                elem.iconResId = R.mipmap.ic_bt_head;
                                iconLimit = 9;
                            }


                            // Append the name of each profile
                            String pTmp = ProfileNames.getProfileName(profileId);

                            // Names are joined with newlines in UUID order, so names "A" then "B"
                            // give "A\nB". The description stays null when no id has a name.
                            if (pTmp != null) {
                                if (elem.description != null)
                                    pTmp = elem.description + "\n" + pTmp;

                                elem.description = pTmp;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                // Returning here keeps the profile-based description; for devices with no UUIDs it
                // is null.
                return elem;

            case BluetoothClass.Device.Major.HEALTH:
                dType = "HEALTH";
                elem.iconResId = R.mipmap.ic_bt_medic;
                break;
            case BluetoothClass.Device.Major.IMAGING:
                dType = "IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                dType = "MISC";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                // The profile UUIDs decide first; the peripheral sub class is the fallback

                int dc = c.getDeviceClass() & 1472;
                switch (dc) {
                    case BluetoothClass.Device.PERIPHERAL_KEYBOARD:
                        // Profiles come first; the sub-class values below apply only when
                        // resolveDeviceInfo left the icon at zero, and they replace any
                        // profile-derived description.
                        elem = resolveDeviceInfo(dev);

                        if (elem.iconResId == 0) {
                            dType = "KEYBOARD";
                            elem.iconResId = R.mipmap.ic_bt_keyboard;
                            elem.description = dType;
                        }
                        break;
                    case BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING:
                        elem = resolveDeviceInfo(dev);

                        if (elem.iconResId == 0) {
                            elem.description = "KEYBOARD + MOUSE";
                            elem.iconResId = R.mipmap.ic_bt_keyboard;
                        }
                        break;
                    case BluetoothClass.Device.PERIPHERAL_POINTING:
                        elem = resolveDeviceInfo(dev);

                        if (elem.iconResId == 0) {
                            dType = "MOUSE";
                            elem.description = dType;
                            elem.iconResId = R.mipmap.ic_bt_mous;
                        }
                        break;
                    default:
                        elem = resolveDeviceInfo(dev);

                        if (elem.iconResId == 0) {
                            // Unlike the named sub-classes, this case sets a description but
                            // leaves the icon at zero.
                            elem.description = "PERIPHERAL";
                        }
                        break;
                }
                return elem;
            case BluetoothClass.Device.Major.TOY:
                dType = "TOY";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                dType = "WEARABLE";
                elem.iconResId = R.mipmap.ic_bt_watch;
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                dType = "UNCATEGORIZED";
                break;

        }

        // For example, WEARABLE ends with the watch icon and the description "WEARABLE".
        elem.description = dType;
        return elem;
    }

    /**
     * Uses the same icon priority and name joining as the AUDIO_VIDEO case of describeDevice, but
     * starts from an empty DeviceInfo instead of the default icon.
     */
    private DeviceInfo resolveDeviceInfo(BluetoothDevice dev) {
        DeviceInfo elem = new DeviceInfo();

        // Icon and description are taken from the advertised profile UUIDs
        ParcelUuid[] uuids = dev.getUuids();

        // Only a profile id below this limit may still set the icon
        int iconLimit = 100;
        if (uuids != null) {
            for (ParcelUuid p : uuids) {
                try {
                    if(p.getUuid()==null)
                        continue;

                    int profileId = ProfileUuids.getProfileId(ParcelUuid.fromString(p.getUuid().toString()));

                    if ((profileId > 14) |
                            (profileId == 2))
                        continue;

                    // Only a2dp, speaker and headset profiles choose the icon
                    if ((profileId == 1)
                            & (profileId < iconLimit)) {
                        elem.iconResId = R.mipmap.ic_bt_a2dp;
                        iconLimit = profileId;
                    }

                    if ((profileId == 10)
                            & (profileId < iconLimit)) {
                        elem.iconResId = R.mipmap.ic_bt_speak;
                        iconLimit = 14;
                    }

                    if ((profileId == 13)
                            & (profileId < iconLimit)) {
                        elem.iconResId = R.mipmap.ic_bt_head;
                        iconLimit = 9;
                    }


                    // Append the name of each profile
                    String pTmp = ProfileNames.getProfileName(profileId);

                    if (pTmp != null) {
                        if (elem.description != null)
                            pTmp = elem.description + "\n" + pTmp;

                        elem.description = pTmp;
                    }

                } catch (Exception e) {
                    // A failure on any single UUID discards the whole result instead of skipping
                    // just that entry.
                    return null;
                }
            }
        }


        return elem;
    }

    /**
     * Returns 0 once the message is queued, or 1 if loading threw before that; the list itself is
     * built later by handler.
     */
    public int refreshDevices(String filter) {
        try {

            devices = loadBondedDevices(filter);

            Message message = new Message();

            message.arg1 = 10;

            handler.sendMessage(message);

            return 0;
        } catch (Exception ex) {

        }
        return 1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so bonding changes made while the fragment was stopped appear when
        // it returns.
        refreshDevices("");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.visible = true;

        rootView = inflater.inflate(R.layout.frg_bt_list, container, false);

        // recyclerView is set here, and onCreateView runs before onStart, so it exists before
        // refreshDevices can post its message.
        recyclerView = rootView.findViewById(R.id.list_catalog);
        recyclerView.setHasFixedSize(false);

        return rootView;
    }

    /**
     * Returns null when nothing is bonded. Otherwise it returns one entry per device that was
     * described without an exception.
     */
    public DeviceInfo[] loadBondedDevices(String filter) {
        // Throws if the device has no Bluetooth adapter; refreshDevices catches that and returns
        // 1.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        if (pairedDevices.size() > 0) {
            int itms = 0;

            DeviceInfo[] devSet = null;
            itms = pairedDevices.size();

            try {
                devSet = new DeviceInfo[itms];

                itms = 0;
                // A device that throws is skipped without advancing itms, so the next device
                // reuses its slot. For example, with three bonded devices where the second fails,
                // the result has two entries, with indexes 0 and 1.
                for (BluetoothDevice device : pairedDevices) {
                    try {
                        devSet[itms] = new DeviceInfo();
                        devSet[itms] = describeDevice(device);
                        devSet[itms].index = itms;
                        devSet[itms].name = BluetoothServiceHelper.getDeviceAlias(device);
                        devSet[itms].bondState = String.valueOf(device.getBondState());
                        devSet[itms].address = device.getAddress();

                        BluetoothDevice devTmp = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(devSet[itms].address);
                        devTmp.getBluetoothClass();

                        // Outcome of the three checks below: speaker or headset profiles only
                        // gives 1; those plus a2dp gives 2; a2dp alone gives 2 and then 3; no
                        // match leaves audioType untouched.
                        boolean typeFound = false;

                        if (matchesProfile(0, devTmp)) {
                            typeFound = true;
                            devSet[itms].audioType = 1;
                        }

                        if (matchesProfile(1, devTmp)) {
                            devSet[itms].audioType = 2;
                        }

                        if (matchesProfile(1, devTmp) & typeFound == false) {
                            devSet[itms].audioType = 3;
                        }

                        itms++;
                    } catch (Exception ex) {

                    }
                }
                // Trims the unused tail left by skipped devices.
                return Arrays.copyOf(devSet, itms);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * pType 0 looks for profile ids 10 or 13, and pType 1 looks for id 1. The result is true if
     * any UUID matches.
     */
    private boolean matchesProfile(int pType, BluetoothDevice dev) {
        boolean test = false;

        BluetoothClass c = dev.getBluetoothClass();

        int majorClass = c.getMajorDeviceClass();

        // Phones are never matched
        if (majorClass != BluetoothClass.Device.Major.PHONE) {
            ParcelUuid[] uuids = dev.getUuids();

            if (uuids != null) {
                for (ParcelUuid p : uuids) {
                    try {

                        if(p.getUuid()==null)
                            continue;

                        int profileId = ProfileUuids.getProfileId(ParcelUuid.fromString(p.getUuid().toString()));

                        if ((profileId > 14) |
                                (profileId == 2))
                            continue;

                        // Type 1 matches the a2dp profile, type 0 the speaker and headset profiles
                        if ((profileId == 1)
                                & (pType == 1)) {
                            test = true;
                        }

                        if ((profileId == 10)
                                & (pType == 0)) {
                            test = true;
                        }

                        if ((profileId == 13)
                                & (pType == 0)) {
                            test = true;
                        }
                    } catch (Exception e) {
                        // An exception clears any earlier match, but a later UUID in the loop can
                        // set it again.
                        test = false;
                    }
                }
            }
        }
        return test;
    }


}
