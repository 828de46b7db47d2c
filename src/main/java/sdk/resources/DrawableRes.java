/*
 * Holds integer resource IDs for drawables as static final fields, filled once by the static
 * initializer when the class is first used. The values ascend in declaration order and are all
 * distinct. The private constructor leaves the class as a holder of constants only.
 */
package sdk.resources;

/**
 * Drawable resource IDs.
 */
public final class DrawableRes {
    /**
     * No instances exist; every member is static.
     */
    private DrawableRes() {}

    /**
     * These blank finals are set in the static block, so they are not constant expressions. They
     * are read at run time and cannot serve as switch case labels.
     */
    public static final int bamboo_core_sdk_toast_bg;
    public static final int bamboo_core_sdk_toast_success;
    public static final int bamboo_core_sdk_wrong;
    public static final int bamboo_notification_download_compact_bg;
    public static final int bamboo_notification_download_progress_compact;
    public static final int bg_check_lm;
    public static final int bg_dialog_middle_bamboo;
    public static final int bg_dialog_middle_selteto;
    public static final int bg_dialog_mini;
    public static final int bg_dialog_tall_selteto;
    public static final int bg_input_bar;
    public static final int bg_input_bar_selteto;
    public static final int bg_pay_fragment;
    public static final int bg_taptap_bind_confirm_card;
    public static final int bg_taptap_bind_confirm_tag;
    public static final int bg_taptap_bind_desc;
    public static final int btn_dialog_close;
    public static final int btn_dialog_lm_left;
    public static final int btn_dialog_lm_right;
    public static final int btn_dialog_right_selteto;
    public static final int btn_dialog_selteto;
    public static final int btn_enter_game;
    public static final int btn_taptap_bind_cancel;
    public static final int icon_qrcode_box;
    public static final int icon_qrcode_close;
    public static final int icon_qrcode_cursor;
    public static final int iv_checked_lm;
    public static final int iv_divider_login;
    public static final int iv_pay_logo_alipay;
    public static final int iv_pay_logo_wxpay;
    public static final int iv_pay_selected;
    public static final int iv_pay_unselected;
    public static final int taptap_bind_link;
    public static final int taptap_bind_logo;
    public static final int taptap_bind_renralix_tag;
    public static final int selteto_ui_webview_back;
    public static final int selteto_ui_webview_close;
    public static final int selteto_ui_webview_toolbar_back;
    public static final int selteto_ui_webview_toolbar_close;
    public static final int selteto_ui_webview_toolbar_refresh;

    static {
        // Each value must equal the ID the packaged resources assign to the drawable of the same
        // name; otherwise the ID refers to some other resource or to none.
        bamboo_core_sdk_toast_bg = 2131165321;
        bamboo_core_sdk_toast_success = 2131165322;
        bamboo_core_sdk_wrong = 2131165323;
        bamboo_notification_download_compact_bg = 2131165330;
        bamboo_notification_download_progress_compact = 2131165331;
        bg_check_lm = 2131165337;
        // The _bamboo and _selteto dialog backgrounds are separate drawables with separate IDs,
        // so swapping one for the other changes the drawn asset.
        bg_dialog_middle_bamboo = 2131165338;
        bg_dialog_middle_selteto = 2131165339;
        bg_dialog_mini = 2131165340;
        bg_dialog_tall_selteto = 2131165341;
        bg_input_bar = 2131165342;
        // bg_input_bar and bg_input_bar_selteto are distinct IDs, so choosing between them picks a
        // different drawable.
        bg_input_bar_selteto = 2131165343;
        bg_pay_fragment = 2131165345;
        bg_taptap_bind_confirm_card = 2131165348;
        bg_taptap_bind_confirm_tag = 2131165349;
        bg_taptap_bind_desc = 2131165350;
        btn_dialog_close = 2131165359;
        // The dialog button drawables btn_dialog_lm_left, btn_dialog_lm_right,
        // btn_dialog_right_selteto and btn_dialog_selteto each have a value of their own.
        btn_dialog_lm_left = 2131165361;
        btn_dialog_lm_right = 2131165362;
        btn_dialog_right_selteto = 2131165363;
        btn_dialog_selteto = 2131165364;
        btn_enter_game = 2131165365;
        btn_taptap_bind_cancel = 2131165370;
        icon_qrcode_box = 2131165399;
        icon_qrcode_close = 2131165400;
        icon_qrcode_cursor = 2131165401;
        iv_checked_lm = 2131165408;
        iv_divider_login = 2131165409;
        iv_pay_logo_alipay = 2131165411;
        iv_pay_logo_wxpay = 2131165412;
        // iv_pay_selected and iv_pay_unselected have adjacent values but name separate drawables,
        // so an off-by-one between them swaps the two images.
        iv_pay_selected = 2131165413;
        iv_pay_unselected = 2131165414;
        taptap_bind_link = 2131165528;
        taptap_bind_logo = 2131165529;
        taptap_bind_renralix_tag = 2131165530;
        // The selteto_ui_webview back and close icons exist both plain and with a toolbar_ prefix,
        // as separate IDs with separate values.
        selteto_ui_webview_back = 2131165614;
        selteto_ui_webview_close = 2131165615;
        selteto_ui_webview_toolbar_back = 2131165616;
        selteto_ui_webview_toolbar_close = 2131165617;
        // toolbar_refresh has no plain counterpart among these fields.
        selteto_ui_webview_toolbar_refresh = 2131165618;
    }
}
