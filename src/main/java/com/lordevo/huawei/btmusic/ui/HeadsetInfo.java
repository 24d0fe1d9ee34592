/*
 * Plain data holder for one headset; connected and selected start at zero.
 */
package com.lordevo.huawei.btmusic.ui;

public  class HeadsetInfo {
    public String name;
    public int type;
    public String address;
    public String summary;
    public String iconRes;
    public int connected= 0;
    public int selected= 0;
}
