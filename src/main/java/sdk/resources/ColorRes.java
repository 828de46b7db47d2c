/*
 * Holds integer resource IDs for colors as blank static final fields. The static initializer fills
 * them once, when the class is first used, and the private constructor leaves the class as a
 * holder of constants only.
 */
package sdk.resources;

/**
 * Color resource IDs.
 */
public final class ColorRes {
    private ColorRes() {}

    /**
     * These fields are assigned in the static block rather than at declaration, so they are not
     * compile-time constants. Callers read them at run time and cannot use them as switch case
     * labels.
     */
    public static final int bamboo_core_sdk_color_main;
    public static final int bamboo_text_color_f3efe4;
    public static final int c_black_000000;
    public static final int c_black_2c2c2f_pct10;
    public static final int c_black_2c2c2f_pct30;
    public static final int c_black_2e3436;
    public static final int c_black_rate10;
    public static final int c_black_rate20;
    public static final int c_black_rate30;
    public static final int c_black_rate60;
    public static final int c_black_rate70;
    public static final int c_brown_be8346;
    public static final int c_brown_d28c56;
    public static final int c_gray_646e70;
    public static final int c_gray_999999;
    public static final int c_gray_f3f3f3;
    public static final int c_green_3a784e;
    public static final int c_green_d1f69c;
    public static final int color_black_000000;
    public static final int color_white_ffffff;
    public static final int renralix_game_sdk_agreement_link_color;
    public static final int selteto_green_f3efe4_lm;
    public static final int selteto_white_lm;

    static {
        // Values rise in declaration order and no two are equal. Each value must equal the ID the
        // packaged resources give the same-named color for a lookup to reach that color.
        bamboo_core_sdk_color_main = 2131034156;
        bamboo_text_color_f3efe4 = 2131034161;
        c_black_000000 = 2131034172;
        c_black_2c2c2f_pct10 = 2131034173;
        c_black_2c2c2f_pct30 = 2131034174;
        c_black_2e3436 = 2131034175;
        c_black_rate10 = 2131034176;
        c_black_rate20 = 2131034177;
        c_black_rate30 = 2131034178;
        c_black_rate60 = 2131034179;
        c_black_rate70 = 2131034180;
        c_brown_be8346 = 2131034181;
        c_brown_d28c56 = 2131034182;
        c_gray_646e70 = 2131034183;
        c_gray_999999 = 2131034184;
        c_gray_f3f3f3 = 2131034185;
        c_green_3a784e = 2131034186;
        c_green_d1f69c = 2131034187;
        // color_black_000000 and c_black_000000 share a suffix but are different IDs, so they are
        // not interchangeable.
        color_black_000000 = 2131034194;
        color_white_ffffff = 2131034200;
        renralix_game_sdk_agreement_link_color = 2131035029;
        selteto_green_f3efe4_lm = 2131035044;
        selteto_white_lm = 2131035045;
    }
}
