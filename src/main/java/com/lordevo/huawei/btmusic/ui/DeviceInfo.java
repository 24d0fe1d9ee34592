package com.lordevo.huawei.btmusic.ui;

/**
 * Plain data holder for a bonded device as the device list loads it.
 */
public class DeviceInfo {
    public int index;
    public String name;
    public String description;
    public int iconResId;
    public String address;
    public int audioType;
    public String bondState;
}
