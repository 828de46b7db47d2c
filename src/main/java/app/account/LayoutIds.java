/*
 * Holds generated layout resource ids from R as public constants, with a private constructor so no
 * instances exist. A layout removed from resources makes its line here fail to compile.
 */
package app.account;

/**
 * Layout 资源ID引用类
 */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int bamboo_title_lm_clickable = R.layout.bamboo_title_lm_clickable;
    public static final int bamboo_title_lm_simple = R.layout.bamboo_title_lm_simple;

    public static final int bamboo_title_renralix_clickable = R.layout.bamboo_title_renralix_clickable;
    public static final int bamboo_title_renralix_logo = R.layout.bamboo_title_renralix_logo;
    public static final int bamboo_title_renralix_simple = R.layout.bamboo_title_renralix_simple;

    public static final int renralix_game_sdk_toast_lm = R.layout.renralix_game_sdk_toast_lm;
}
