package com.huawei.hms.ads.a;

/**
 * Drawable资源
 *
 */
public final class DrawableIds {
    /**
     * R.drawable.hiad_bg_permission_circle
     */
    public static final int hiad_bg_permission_circle = 0x7f0700b3;


    /**
     * R.drawable.hiad_choices_adchoice
     */
    public static final int hiad_choices_adchoice = 0x7f0700b7;

    /**
     * R.drawable.hiad_choices_whythisad_i
     */
    public static final int hiad_choices_whythisad_i = 0x7f0700bf;

    /**
     * R.drawable.hiad_choices_whythisad_x
     */
    public static final int hiad_choices_whythisad_x = 0x7f0700c0;
}
