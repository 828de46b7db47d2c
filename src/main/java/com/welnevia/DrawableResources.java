/*
 * Gathers drawable resource ids into named constants. Two of these constants are assigned in the
 * static initializer rather than where they are declared.
 */
package com.welnevia;

/** Drawable 资源 ID 入口。 */
public final class DrawableResources {

    public static final int bamboo_core_sdk_toast_bg = R.drawable.bamboo_core_sdk_toast_bg;

    public static final int bamboo_core_sdk_toast_success = R.drawable.bamboo_core_sdk_toast_success;

    public static final int bamboo_core_sdk_wrong = R.drawable.bamboo_core_sdk_wrong;

    public static final int bamboo_core_sdk_phone_et_bg = R.drawable.bamboo_core_sdk_phone_et_bg;

    public static final int bamboo_core_sdk_btn_gradient_bg = R.drawable.bamboo_core_sdk_btn_gradient_bg;

    public static final int bamboo_core_sdk_btn_gradient_bg_disable= R.drawable.bamboo_core_sdk_btn_gradient_bg_disable;

    public static final int bamboo_core_sdk_btn_shape = R.drawable.bamboo_core_sdk_btn_shape;

    public static final int bamboo_core_select = R.drawable.bamboo_core_select;

    public static final int bamboo_core_update_describe = R.drawable.bamboo_core_update_describe;

    public static final int bamboo_core_iv_back = R.drawable.bamboo_core_iv_back;

    /** 关闭按钮 */
    public static final int bamboo_core_sdk_close = R.drawable.bamboo_core_sdk_close;

    /** 默认通知小图标 */
    public static final int bamboo_notify_small_icon;
    /**
     * Like the field above, this is a blank final, so the static block must assign it exactly once
     * or the class will not compile.
     */
    public static final int app_notify_small_icon;
    public static final int renralix_game_sdk_bg_two = R.drawable.renralix_game_sdk_bg_two;
    public static final int bamboo_update_icon = R.drawable.bamboo_update_icon;
    public static final int app_update_arrows = R.drawable.app_update_arrows;
    public static final int progress_bg = 2131165502;
    public static final int iv_arrow_grey = R.drawable.iv_arrow_grey;

    private DrawableResources() { }

    static {
        // Assigning the icons here rather than at declaration means these fields are never
        // compile-time constants.
        bamboo_notify_small_icon = R.drawable.bamboo_notify_small_icon;
        app_notify_small_icon = R.drawable.app_notify_small_icon;
    }
}
