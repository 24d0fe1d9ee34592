/*
 * Wraps one BluetoothDevice with mutable flags for connecting, connected, active, ready and locked
 * state, plus a Timer a caller can attach. Identity comes from the device alone: equals and
 * hashCode both delegate to it, so two wrappers of the same device match in sets and maps whatever
 * their flags. Questions about the device itself (type, service UUIDs, display name) go straight
 * to the device and swallow any exception, answering false or a fixed name instead.
 */
package com.lordevo.huawei.btmusic.device;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;
import com.lordevo.huawei.btmusic.bluetooth.BluetoothServiceHelper;

import java.util.Timer;

public class BluetoothDeviceState {

    private BluetoothDevice device;
    /**
     * Only stored and returned here; nothing in this class schedules or cancels it.
     */
    private Timer timer;
    private boolean connecting=false;
    private boolean connected=false;
    private boolean active=false;
    private boolean ready=false;
    private boolean locked=false;

    public BluetoothDeviceState(BluetoothDevice device){
        this.device=device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public void notifyState(int state) {
    }

    public boolean isReady() {
        return this.ready;
    }

    public void lock() {
        this.locked = true;
    }

    public void setTimer(Timer t) {
        this.timer = t;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * The argument is not used; the flag is simply cleared.
     */
    public void clearConnecting(int sec) {
        this.connecting = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLowEnergy() {
        boolean ret = false;
        try {
            // Dual-mode devices report DEVICE_TYPE_DUAL, so only LE-only devices give true.
            if (this.device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean hasHandsfreeUuid() {
        try {
            // getUuids returns the UUIDs cached from the last service discovery and may be null
            // when none are known, which counts as no match.
            ParcelUuid[] uuids = this.device.getUuids();
            if (uuids == null) {
                return false;
            }
            for (ParcelUuid uuid : uuids) {
                // Stops at the first match, so duplicate entries don't matter.
                if (uuid.getUuid().equals(BatteryBTService.handsfreeUuid)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Same lookup as hasHandsfreeUuid, but matches BatteryBTService.headsetUuid.
     */
    public boolean hasHeadsetUuid() {
        try {
            ParcelUuid[] uuids = this.device.getUuids();
            if (uuids == null) {
                return false;
            }
            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(BatteryBTService.headsetUuid)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public Timer getTimer() {
        return this.timer;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BluetoothDeviceState) {
            // Compares devices only, so a wrapper with active=true equals one with active=false
            // for the same device.
            return ((BluetoothDeviceState) o).getDevice().equals(getDevice());
        }
        return false;
    }

    public String getDisplayName() {
        try {
            //调用的是BluetoothServiceHelper类中的getDeviceAlias方法
            return BluetoothServiceHelper.getDeviceAlias(this.device);
        } catch (Exception e) {
            // getDeviceAlias already returns lowercase "unknown" on its own failures, so the two
            // fallbacks differ in case.
            return "UNKNOWN";
        }
    }

    public boolean isLocked() {
        // An active device counts as locked even if lock() was never called, e.g. active=true,
        // locked=false gives true.
        return this.locked || this.isActive();
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which also uses only the device.
        return this.device.hashCode();
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    public boolean isConnected() {
        return this.connected;
    }
}
