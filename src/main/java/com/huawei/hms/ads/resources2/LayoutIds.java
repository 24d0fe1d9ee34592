/*
 * Named integer constants for layouts, all fixed at compile time except one.
 */
package com.huawei.hms.ads.resources2;

public final class LayoutIds {
    public static final int hiad_ar_view = 2131427388;
    public static final int hiad_loading_dialog_content = 2131427394;
    public static final int hiad_permission_dialog_child_item = 2131427399;
    public static final int hiad_permission_dialog_cotent = 2131427400;
    public static final int hiad_permission_dialog_parent_item = 2131427401;
    /**
     * Set in the static block below, so unlike its neighbours it is not a compile-time constant:
     * other classes read it at run time, and it cannot be a switch case label.
     */
    public static final int hiad_placement_pure_video_view;
    public static final int hiad_view_video = 2131427409;

    static {
        hiad_placement_pure_video_view = 2131427402;
    }
}
