/*
 * Gathers color resource ids into named constants so other code can refer to colors through this
 * class.
 */
package com.welnevia;

/** 颜色资源 ID 入口。 */
public final class ColorResources {

    public static final int color_red = R.color.color_red;

    // bamboo_core_sdk

    /** 按钮可点击 */
    public static final int bamboo_core_sdk_btn_clickable = R.color.bamboo_core_sdk_btn_clickable;

    /** 按钮不可点击 */
    public static final int bamboo_core_sdk_btn_disable = R.color.bamboo_core_sdk_btn_disable;
    /**
     * A separate resource from bamboo_core_sdk_btn_disable, although both are for buttons that
     * cannot be clicked.
     */
    public static final int bamboo_core_sdk_btn_unclickable = R.color.bamboo_core_sdk_btn_unclickable;

    /** 主体颜色 */
    public static final int bamboo_core_sdk_color_main = R.color.bamboo_core_sdk_color_main;

    /** 遮罩背景 */
    public static final int bamboo_core_sdk_lm_cover_color = R.color.bamboo_core_sdk_lm_cover_color;

    /** 主题色 */
    public static final int bamboo_core_sdk_lm_main = R.color.bamboo_core_sdk_lm_main;

    /**
     * The constant name differs from the resource it points to, which is bamboo_green_text.
     */
    public static final int bamboo_green_text_lm = R.color.bamboo_green_text;

    /**
     * The resource name already includes its hex value, so the color can be read from the name.
     */
    public static final int bamboo_text_color_f3efe4 = R.color.bamboo_text_color_f3efe4;
    public static final int bamboo_web_title_textColor = R.color.bamboo_web_title_textColor;
    public static final int staticSplashScreenBackgroundColor = R.color.staticSplashScreenBackgroundColor;

    private ColorResources() { }
}
