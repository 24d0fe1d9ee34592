/*
 * Named integer constants for views, gathered in one final class and read statically; all but one
 * are fixed at compile time.
 */
package com.huawei.hms.ads.resources2;

public final class ViewIds {
    public static final int hiad_ar_group = 2131230882;
    public static final int hiad_ar_main_image = 2131230883;
    public static final int hiad_id_video_texture_view = 2131230905;
    /**
     * Blank final filled by the static initializer, so it is not a constant expression: callers
     * read its value at run time, and switch case labels cannot use it.
     */
    public static final int hiad_id_video_view;
    public static final int hiad_loading_dialog_content_tv = 2131230908;
    public static final int hiad_permissions_dialog_child_tv = 2131230918;
    public static final int hiad_permissions_dialog_content_lv = 2131230919;
    public static final int hiad_permissions_dialog_content_title_tv = 2131230920;
    public static final int hiad_permissions_dialog_parent_tv = 2131230921;
    public static final int loading_progress = 2131230991;

    static {
        hiad_id_video_view = 2131230906;
    }
}
