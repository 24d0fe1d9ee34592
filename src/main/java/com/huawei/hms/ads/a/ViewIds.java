package com.huawei.hms.ads.a;

/**
 * View资源
 *
 */
public final class ViewIds {
    /**
     * R.id.hiad_ar_main_image
     */
    public static final int hiad_ar_main_image = 0x7f0800a3;
    /**
     * R.id.loading_progress
     */
    public static final int loading_progress = 0x7f08010f;
    /**
     * R.id.hiad_ar_group
     */
    public static final int hiad_ar_group = 0x7f0800a2;


    /**
     * R.id.hiad_loading_dialog_content_tv
     */
    public static final int hiad_loading_dialog_content_tv = 0x7f0800bc;
    /**
     * R.id.hiad_id_video_texture_view
     */
    public static final int hiad_id_video_texture_view = 0x7f0800b9;

    /**
     * R.id.hiad_permissions_dialog_child_tv
     */
    public static final int hiad_permissions_dialog_child_tv = 0x7f0800c6;

    /**
     * R.id.hiad_permissions_dialog_content_lv
     */
    public static final int hiad_permissions_dialog_content_lv = 0x7f0800c7;

    /**
     * R.id.hiad_permissions_dialog_content_title_tv
     */
    public static final int hiad_permissions_dialog_content_title_tv = 0x7f0800c8;

    /**
     * R.id.hiad_permissions_dialog_parent_tv
     */
    public static final int hiad_permissions_dialog_parent_tv = 0x7f0800c9;

}
