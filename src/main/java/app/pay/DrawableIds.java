/*
 * Gathers fixed int ids under readable names in a class that cannot be instantiated, so callers
 * write DrawableIds.name instead of a bare literal. Each value is a compile-time constant, so the
 * Java compiler copies it into every class that reads it, and a changed value takes effect in
 * those classes only after they are recompiled.
 */
package app.pay;

public final class DrawableIds {

    public static final int renralix_game_sdk_toast_success = 2131165594;
    public static final int renralix_game_sdk_toast_bg = 2131165592;
    public static final int renralix_game_sdk_pay_aipay = 2131165571;
    public static final int renralix_game_sdk_pay_wechat = 2131165572;
    public static final int renralix_game_sdk_wrong = 2131165596;


    public static final int renralix_game_sdk_close = 2131165562;
    public static final int renralix_game_sdk_bg = 2131165554;
    public static final int renralix_game_sdk_bind_bg_shade = 2131165556;


    public static final int renralix_payment_submit_bg = 2131165603;
    public static final int renralix_payment_title_bg = 2131165604;
    public static final int renralix_payment_channel_selected = 2131165600;
    public static final int renralix_payment_channel_unselected = 2131165601;
    public static final int renralix_payment_channel_item_bg = 2131165599;
    public static final int renralix_payment_line_glow = 2131165602;
    public static final int renralix_payment_webview_back = 2131165605;

    public static final int btn_dialog_close = 2131165359;
    public static final int bg_dialog_middle_selteto = 2131165339;
    public static final int btn_enter_game = 2131165365;


    public static final int bg_input_bar = 2131165342;

    public static final int bg_check_lm = 2131165337;
    public static final int iv_checked_lm = 2131165408;

    /**
     * Private so the class stays a holder of constants with no instances.
     */
    private DrawableIds() {
    }
}
