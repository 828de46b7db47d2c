/*
 * Exposes color resource ids as int constants in a final class that cannot be instantiated, each
 * assigned from the same-named R.color entry, so callers can refer to ColorIds instead of R. The
 * class stores only ids; the colors themselves live in the resources and are looked up through the
 * platform when an id is resolved.
 */
package app.res2;

/**
 * Color resource ids.
 */
public final class ColorIds {
    public static final int color_black_2f2f2f = R.color.color_black_2f2f2f;
    public static final int color_grey_ebebeb = R.color.color_grey_ebebeb;
    public static final int color_white_ffffff = R.color.color_white_ffffff;
    public static final int game_sdk_black = R.color.game_sdk_black;
    public static final int game_sdk_white = R.color.game_sdk_white;
    public static final int renralix_game_sdk_45 = R.color.renralix_game_sdk_45;
    public static final int renralix_game_sdk_60 = R.color.renralix_game_sdk_60;
    /**
     * The initializer wraps after R.color but is still one field read; the value is a resource id,
     * not a packed color, so it must be resolved through the platform's resources before it can be
     * drawn as a color.
     */
    public static final int renralix_game_sdk_btn_clickable = R.color
        .renralix_game_sdk_btn_clickable;
    public static final int renralix_game_sdk_btn_unclickable = R.color
        .renralix_game_sdk_btn_unclickable;
    public static final int renralix_game_sdk_et_hint_ce = R.color
        .renralix_game_sdk_et_hint_ce;
    public static final int renralix_game_sdk_main = R.color.renralix_game_sdk_main;
    public static final int renralix_game_sdk_tv_blue = R.color
        .renralix_game_sdk_tv_blue;
    public static final int renralix_game_sdk_window_bg = R.color
        .renralix_game_sdk_window_bg;
    public static final int renralix_game_sdk_window_title = R.color
        .renralix_game_sdk_window_title;
    public static final int selteto_black = R.color.selteto_black;
    public static final int selteto_black_464943_lm = R.color.selteto_black_464943_lm;
    public static final int selteto_black_646e70_lm = R.color.selteto_black_646e70_lm;
    /**
     * The number at the end of this and the next two names is only part of the resource name and
     * must match R exactly; nothing here reads or computes from it.
     */
    public static final int selteto_black_rate60 = R.color.selteto_black_rate60;
    public static final int selteto_black_rate70 = R.color
        .selteto_black_rate70;
    public static final int selteto_black_rate88 = R.color
        .selteto_black_rate88;
    public static final int selteto_green_d1f69c_lm = R.color.selteto_green_d1f69c_lm;
    public static final int selteto_green_f3efe4_lm = R.color.selteto_green_f3efe4_lm;
    public static final int selteto_white_lm = R.color.selteto_white_lm;

    /**
     * With only a private constructor, the class is never instantiated and every field is reached
     * statically.
     */
    private ColorIds() {
    }
}
