/*
 * Holds int constants, one per dimension resource, each fixed at a literal value, with no methods
 * or other state. Each one is a static final int with a constant initializer, so javac inlines the
 * value into every class that uses it. A changed value therefore only takes effect after those
 * classes are recompiled.
 */
package com.huawei.hms.ads.a;

/**
 * Dimension resources.
 */
public final class DimenIds {

    /**
     * Names are sorted as strings, not by their numbers, so hiad_1_dp comes after hiad_17_dp and
     * hiad_2_dp after hiad_24_dp. Values rise down the list in the same order.
     */
    public static final int hiad_10_dp = 0x7f06008e;
    public static final int hiad_12_dp = 0x7f06008f;
    public static final int hiad_14_dp = 0x7f060090;
    public static final int hiad_16_dp = 0x7f060091;
    public static final int hiad_17_dp = 0x7f060092;
    /**
     * No constant here has the value between hiad_17_dp and this one, so the values are not
     * contiguous.
     */
    public static final int hiad_1_dp = 0x7f060094;
    public static final int hiad_20_dp = 0x7f060095;
    public static final int hiad_22_dp = 0x7f060096;
    public static final int hiad_24_dp = 0x7f060097;
    public static final int hiad_2_dp = 0x7f060098;
    public static final int hiad_32_dp = 0x7f060099;
    public static final int hiad_36_dp = 0x7f06009a;
    public static final int hiad_3_dp = 0x7f06009b;
    public static final int hiad_40_dp = 0x7f06009c;
    public static final int hiad_48_dp = 0x7f06009d;
    public static final int hiad_4_dp = 0x7f06009e;
    public static final int hiad_54_dp = 0x7f06009f;
    public static final int hiad_56_dp = 0x7f0600a0;
    /**
     * No constant here uses the value that falls between hiad_56_dp and this one.
     */
    public static final int hiad_66_dp = 0x7f0600a2;
    public static final int hiad_6_dp = 0x7f0600a3;
    public static final int hiad_72_dp = 0x7f0600a4;
    public static final int hiad_7_dp = 0x7f0600a5;
    public static final int hiad_8_dp = 0x7f0600a6;
    /**
     * From here the names are words rather than numbers, and they still follow string order.
     */
    public static final int hiad_ad_label_margin_bottom = 0x7f0600a7;
    public static final int hiad_ad_label_margin_start = 0x7f0600a8;
    public static final int hiad_ad_label_text_size = 0x7f0600a9;
    public static final int hiad_alert_msg_margin_b = 0x7f0600aa;
    public static final int hiad_app_detail_height = 0x7f0600ab;
    public static final int hiad_app_detail_padding = 0x7f0600ac;
    public static final int hiad_app_download_height = 0x7f0600ad;
    public static final int hiad_app_download_padding = 0x7f0600ae;
    public static final int hiad_app_download_width = 0x7f0600af;
    public static final int hiad_app_icon_size = 0x7f0600b0;
    public static final int hiad_app_permission_width = 0x7f0600b1;
    public static final int hiad_download_bar_height = 0x7f0600b2;
    public static final int hiad_download_bar_item_icon_size = 0x7f0600b3;
    public static final int hiad_download_bar_item_min_text = 0x7f0600b4;
    public static final int hiad_download_bar_item_text = 0x7f0600b5;
    public static final int hiad_download_button_radius = 0x7f0600b6;
    public static final int hiad_download_button_stroke_processing_width = 0x7f0600b7;
    public static final int hiad_download_button_stroke_width = 0x7f0600b8;
    /**
     * The value just below this one is not used by any constant here.
     */
    public static final int hiad_emui_master_body_1 = 0x7f0600ba;
    public static final int hiad_emui_master_body_2 = 0x7f0600bb;
    public static final int hiad_emui_master_caption_1 = 0x7f0600bc;
    public static final int hiad_emui_master_caption_2 = 0x7f0600bd;
    public static final int hiad_emui_master_display_1 = 0x7f0600be;
    public static final int hiad_emui_master_display_2 = 0x7f0600bf;
    public static final int hiad_emui_master_display_3 = 0x7f0600c0;
    public static final int hiad_emui_master_display_4 = 0x7f0600c1;
    public static final int hiad_emui_master_display_5 = 0x7f0600c2;
    public static final int hiad_emui_master_subtitle = 0x7f0600c3;
    public static final int hiad_emui_master_title_1 = 0x7f0600c4;
    public static final int hiad_emui_master_title_2 = 0x7f0600c5;
    public static final int hiad_extand_download_button_radius = 0x7f0600c6;
    public static final int hiad_linespacing_l = 0x7f0600c7;
    public static final int hiad_linespacing_m = 0x7f0600c8;
    public static final int hiad_linespacing_s = 0x7f0600c9;
    public static final int hiad_margin_l = 0x7f0600ca;
    public static final int hiad_margin_m = 0x7f0600cb;
    public static final int hiad_margin_s = 0x7f0600cc;
    public static final int hiad_margin_xl = 0x7f0600cd;
    public static final int hiad_margin_xs = 0x7f0600ce;
    /**
     * The three values between hiad_margin_xs and this constant are not used here.
     */
    public static final int hiad_native_video_play_btn_h = 0x7f0600d2;
    public static final int hiad_native_video_play_btn_w = 0x7f0600d3;
    public static final int hiad_non_wifi_alert_msg_text_margin_side = 0x7f0600d4;
    public static final int hiad_non_wifi_alert_msg_text_size = 0x7f0600d5;
    public static final int hiad_non_wifi_play_button_h = 0x7f0600d6;
    public static final int hiad_non_wifi_play_button_w = 0x7f0600d7;
    public static final int hiad_padding_l = 0x7f0600d8;
    public static final int hiad_padding_m = 0x7f0600d9;
    public static final int hiad_padding_s = 0x7f0600da;
    public static final int hiad_padding_xl = 0x7f0600db;
    public static final int hiad_padding_xs = 0x7f0600dc;
    public static final int hiad_page_margin_side = 0x7f0600dd;
    public static final int hiad_radius_l = 0x7f0600de;
    public static final int hiad_radius_m = 0x7f0600df;
    public static final int hiad_radius_s = 0x7f0600e0;
    public static final int hiad_reward_button_height = 0x7f0600e1;
    /**
     * Sorting by string puts hiad_text_9_sp after hiad_text_18_sp, at the end of this group.
     */
    public static final int hiad_text_12_sp = 0x7f0600e2;
    public static final int hiad_text_13_sp = 0x7f0600e3;
    public static final int hiad_text_14_sp = 0x7f0600e4;
    public static final int hiad_text_15_sp = 0x7f0600e5;
    public static final int hiad_text_16_sp = 0x7f0600e6;
    public static final int hiad_text_18_sp = 0x7f0600e7;
    public static final int hiad_text_9_sp = 0x7f0600e8;
    public static final int hiad_video_buffering_w = 0x7f0600e9;
    public static final int hiad_video_play_time_marge_l = 0x7f0600ea;
    public static final int hiad_video_progressbar_h = 0x7f0600eb;
    public static final int hiad_video_sound_toggle_h = 0x7f0600ec;
    public static final int hiad_video_sound_toggle_w = 0x7f0600ed;
    public static final int hiad_video_time_margin_b = 0x7f0600ee;
    public static final int hiad_video_total_time_marge_r = 0x7f0600ef;
    /**
     * This is the last constant and holds the highest value in the class.
     */
    public static final int hiad_wifi_preload_label_v_m = 0x7f0600f0;
}
