/*
 * Holds integer layout resource IDs as static final fields, filled once by the static initializer
 * on first use of the class. The values are in ascending order with no duplicates.
 */
package sdk.resources;

/**
 * Layout resource IDs.
 */
public final class LayoutRes {
    /**
     * Private, so no instance exists and every member is static.
     */
    private LayoutRes() {}

    /**
     * These fields are assigned in the static block, so they are not compile-time constants. They
     * are read at run time and cannot be switch case labels.
     */
    public static final int bamboo_common_alert_dialog;
    public static final int bamboo_core_sdk_base_fragment;
    public static final int bamboo_core_sdk_toast;
    public static final int bamboo_notification_download;
    public static final int bamboo_notification_download_big;
    public static final int bamboo_scan_qrcode_fragment;
    public static final int fragment_cooling_off_period;
    public static final int fragment_health_game_tip;
    public static final int fragment_pay_list;
    public static final int fragment_taptap_bind;
    public static final int item_pay_channel;
    public static final int renralix_game_sdk_agreement_confirm_lm;
    public static final int renralix_game_sdk_login_item_basic;
    public static final int renralix_game_sdk_login_item_image;
    public static final int renralix_sdk_common_confirm_dialog;

    static {
        // Each value must match the ID the packaged resources give the same-named layout for
        // inflating it to load that layout.
        bamboo_common_alert_dialog = 2131492894;
        bamboo_core_sdk_base_fragment = 2131492905;
        bamboo_core_sdk_toast = 2131492910;
        bamboo_notification_download = 2131492914;
        bamboo_notification_download_big = 2131492915;
        bamboo_scan_qrcode_fragment = 2131492916;
        fragment_cooling_off_period = 2131492939;
        fragment_health_game_tip = 2131492940;
        fragment_pay_list = 2131492941;
        fragment_taptap_bind = 2131492942;
        item_pay_channel = 2131492946;
        renralix_game_sdk_agreement_confirm_lm = 2131493033;
        renralix_game_sdk_login_item_basic = 2131493041;
        renralix_game_sdk_login_item_image = 2131493042;
        renralix_sdk_common_confirm_dialog = 2131493070;
    }
}
