package com.lordevo.huawei.btmusic.ui;

/**
 * One row of the device list: the profile is 1 headset, 2 headset plus A2DP, 3 A2DP only.
 */
public class BtDeviceItem {
    public String id;
    public String name;
    public String description;
    public int iconRes;
    public String address;
    public int profile;

    public BtDeviceItem(String id, String name, String description, int iconRes, String address, int profile) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconRes = iconRes;
        this.address = address;
        this.profile = profile;
    }
}
