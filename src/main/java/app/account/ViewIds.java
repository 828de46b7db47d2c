/*
 * Re-exports generated view ids from R.id as public constants, and the private constructor keeps
 * the class a constant holder. Each value is fixed when resources are compiled, so removing an id
 * from the resources breaks compilation at its line here.
 */
package app.account;

/**
 * View 资源ID引用类
 */
public final class ViewIds {
    private ViewIds() {}

    public static final int bamboo_title_lm_back = R.id.bamboo_title_lm_back;
    public static final int bamboo_title_lm_tv = R.id.bamboo_title_lm_tv;
    public static final int bamboo_title_lm_close = R.id.bamboo_title_lm_close;
    public static final int bamboo_title_lm_line = R.id.bamboo_title_lm_line;

    public static final int bamboo_title_back = R.id.bamboo_title_back;
    public static final int bamboo_title_close = R.id.bamboo_title_close;
    public static final int bamboo_title_logo = R.id.bamboo_title_logo;
    public static final int bamboo_title_tv = R.id.bamboo_title_tv;

    /**
     * These constants keep the bare id names exactly as they appear in R.id.
     */
    public static final int attention = R.id.attention;
    public static final int clickable = R.id.clickable;
    public static final int simple = R.id.simple;
    public static final int general = R.id.general;
    public static final int logo = R.id.logo;
    public static final int renralix_game_sdk_toast = R.id.renralix_game_sdk_toast;
    public static final int renralix_game_sdk_toast_tv = R.id.renralix_game_sdk_toast_tv;

}
