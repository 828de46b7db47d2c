/*
 * Re-exports generated drawable resource ids from R as public constants, so other code can refer
 * to these drawables through one class. Each value is just the R.drawable id fixed when resources
 * are compiled; nothing is loaded here. The private constructor keeps the class a pure holder of
 * constants.
 */
package app.account;

/**
 * Drawable 资源ID引用类
 */
public final class DrawableIds {
    private DrawableIds() {}

    /**
     * Each constant copies its resource name, so renaming or removing a drawable makes the
     * matching line here fail to compile until it is updated.
     */
    public static final int bamboo_bg_btn_light = R.drawable.bamboo_bg_btn_light;
    public static final int bamboo_bg_btn_dark = R.drawable.bamboo_bg_btn_dark;
    public static final int bamboo_bg_btn_light_lm = R.drawable.bamboo_bg_btn_light_lm;
    public static final int bamboo_bg_btn_dark_lm = R.drawable.bamboo_bg_btn_dark_lm;
    public static final int bamboo_bg_title_lm_clickable = R.drawable.bamboo_bg_title_lm_clickable;

    public static final int bamboo_bg_white = R.drawable.bamboo_bg_white;
    public static final int bamboo_logo = R.drawable.bamboo_logo;

    public static final int bamboo_iv_back_white = R.drawable.bamboo_iv_back_white;
    public static final int bamboo_iv_close_gray = R.drawable.bamboo_iv_close_gray;
    public static final int bamboo_iv_close_white = R.drawable.bamboo_iv_close_white;

    public static final int renralix_game_sdk_bg_two = R.drawable.renralix_game_sdk_bg_two;

    public static final int shape_btn_grey_bg = R.drawable.shape_btn_grey_bg;

    public static final int renralix_game_sdk_toast_green_bg = R.drawable.renralix_game_sdk_toast_green_bg;
    public static final int renralix_game_sdk_toast_bg = R.drawable.renralix_game_sdk_toast_bg;
    public static final int renralix_sdk_toast_lm_bg2 = R.drawable.renralix_sdk_toast_lm_bg2;
    public static final int renralix_sdk_toast_lm_bg3 = R.drawable.renralix_sdk_toast_lm_bg3;

}
