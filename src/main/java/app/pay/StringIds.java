/*
 * Holds fixed int keys, one per name, in a class that cannot be instantiated. PaymentManager2
 * passes several of them to StringResources.getString when it builds its PayError messages; for
 * example, renralix_game_sdk_params_error serves both PARAMS_ERROR and PARAMS_ERROR_HINT. The
 * values are compile-time constants, so the compiler copies them into each reading class, and a
 * changed value reaches those classes only when they are recompiled.
 */
package app.pay;

public final class StringIds {

    public static final int renralix_game_sdk_hint = 2131820996;
    public static final int renralix_game_sdk_confirm_pay = 2131820978;
    public static final int renralix_game_sdk_confirm_pay_money = 2131820979;

    public static final int renralix_game_sdk_data_parser_error = 2131820981;
    public static final int renralix_game_sdk_params_error = 2131821030;
    public static final int renralix_game_sdk_open_alipay_error = 2131821026;
    public static final int renralix_game_sdk_open_weixin_error = 2131821027;
    public static final int renralix_game_sdk_pay_auth_err = 2131821034;
    public static final int renralix_game_sdk_pay_auth_hint = 2131821035;
    public static final int renralix_game_sdk_pay_zhifubao = 2131821047;
    public static final int renralix_game_sdk_pay_wechat = 2131821045;
    public static final int renralix_game_sdk_pay_wxpay = 2131821046;

    public static final int renralix_game_sdk_ssl_ertificate_error = 2131821063;

    public static final int renralix_game_sdk_pay_confirming = 2131821036;
    public static final int renralix_game_sdk_pay_over = 2131821042;
    public static final int renralix_game_sdk_pay_deliver_fail = 2131821037;
    public static final int renralix_game_sdk_pay_result_not_found = 2131821043;
    public static final int renralix_game_sdk_cancel = 2131820973;
    public static final int renralix_game_sdk_select_pay = 2131821059;
    public static final int renralix_game_sdk_pay_install_hint = 2131821040;
    public static final int renralix_game_sdk_order_create_fail = 2131821028;
    public static final int renralix_game_sdk_pay_fail = 2131821039;
    public static final int renralix_game_sdk_back = 2131820967;
    public static final int renralix_game_sdk_pay_nonage_hint = 2131821041;
    /**
     * Private so the class stays a constant holder with no instances.
     */
    private StringIds() {
    }
}
