package com.huawei.hms.ads.a;

/**
 * 布局资源
 *
 */
public final class LayoutIds {
    /**
     * R.layout.hiad_ar_view
     */
    public static final int hiad_ar_view = 0x7f0b003c;

    /**
     * R.layout.hiad_view_video
     */
    public static final int hiad_view_video = 0x7f0b0051;
    /**
     * R.layout.hiad_loading_dialog_content
     */
    public static final int hiad_loading_dialog_content = 0x7f0b0042;
    /**
     * R.layout.hiad_permission_dialog_child_item
     */
    public static final int hiad_permission_dialog_child_item = 0x7f0b0047;

    /**
     * R.layout.hiad_permission_dialog_cotent
     */
    public static final int hiad_permission_dialog_cotent = 0x7f0b0048;

    /**
     * R.layout.hiad_permission_dialog_parent_item
     */
    public static final int hiad_permission_dialog_parent_item = 0x7f0b0049;
}
