/*
 * Holds integer view IDs as static final fields, filled once by the static initializer when the
 * class is first used. The values ascend in declaration order and no two are equal.
 * View.findViewById matches on this integer alone and returns null when no view in the hierarchy
 * carries it. Code that looks views up with these fields therefore gets null wherever the inflated
 * layout does not use the same ID.
 */
package sdk.resources;

/**
 * View ID resources.
 */
public final class IdRes {
    /**
     * Never instantiated; the class only holds constants.
     */
    private IdRes() {}

    /**
     * These fields are assigned in the static block, so they are not compile-time constants and
     * cannot be case labels in a switch on view IDs.
     */
    public static final int aspect_ratio_popup_adapter;
    public static final int bamboo_core_pb;
    public static final int bamboo_core_sdk_agreement_confirm;
    public static final int bamboo_core_sdk_agreement_container;
    public static final int bamboo_notification_big_icon;
    public static final int bamboo_notification_big_progress;
    public static final int bamboo_notification_big_summary;
    public static final int bamboo_notification_big_title;
    public static final int bamboo_notification_progress;
    public static final int bamboo_notification_summary;
    public static final int bamboo_notification_title;
    public static final int bamboo_popup_adapter;
    public static final int btn_negative;
    public static final int btn_positive;
    public static final int dialog_container;
    public static final int dialog_root;
    public static final int fl_checked;
    public static final int fl_pay_channel_checked;
    public static final int game_sdk_agreement_cancel;
    public static final int game_sdk_agreement_confirm;
    public static final int game_sdk_agreement_confirm_tv;
    public static final int game_sdk_agreement_title;
    public static final int game_sdk_phone_code_get;
    public static final int game_sdk_phone_reg_86;
    public static final int game_sdk_phone_reg_phone_num;
    public static final int game_sdk_phone_reg_phone_num_ll;
    public static final int game_sdk_phone_reg_phone_root;
    public static final int game_sdk_phone_reg_verification;
    public static final int game_sdk_phone_reg_verification_ll;
    public static final int health_game_tip_container;
    public static final int health_game_tip_mask;
    public static final int health_game_tip_message;
    public static final int health_game_tip_primary;
    public static final int health_game_tip_switch_account;
    public static final int health_game_tip_title;
    public static final int ivClose;
    public static final int ivScanCursor;
    public static final int iv_checked;
    public static final int iv_close;
    public static final int iv_pay_channel_checked;
    public static final int iv_pay_channel_logo;
    public static final int layout_bind_action;
    public static final int layout_bind_confirm;
    public static final int layout_bind_form;
    public static final int layout_pay_channel_item;
    public static final int layout_pay_channels;
    public static final int layout_pay_content;
    public static final int layout_pay_dialog;
    public static final int login_item_basic_container;
    public static final int login_item_basic_icon;
    public static final int login_item_basic_text;
    public static final int login_item_image;
    public static final int login_item_image_container;
    public static final int previewView;
    public static final int scanMaskBottom;
    public static final int scanMaskLeft;
    public static final int scanMaskRight;
    public static final int scanMaskTop;
    public static final int scanOverlay;
    public static final int scroll_pay_channels;
    public static final int tvHint;
    public static final int tvTilte;
    public static final int tv_agreement;
    public static final int tv_auth_login;
    public static final int tv_bind_confirm_cancel;
    public static final int tv_bind_confirm_notice;
    public static final int tv_bind_confirm_phone;
    public static final int tv_bind_confirm_submit;
    public static final int tv_bind_confirm_taptap_name;
    public static final int tv_enter;
    public static final int tv_message;
    public static final int tv_pay_amount;
    public static final int tv_pay_channel_title;
    public static final int tv_pay_confirm;
    public static final int tv_product_name;
    public static final int tv_title;
    public static final int renralix_game_sdk_toast;
    public static final int renralix_game_sdk_toast_iv;
    public static final int renralix_game_sdk_toast_tv;
    public static final int renralix_sdk_common_confirm_dialog_container;
    public static final int renralix_sdk_common_confirm_dialog_root;
    public static final int renralix_sdk_common_dialog_cancel;
    public static final int renralix_sdk_common_dialog_confirm;
    public static final int renralix_sdk_common_dialog_content;
    public static final int renralix_sdk_common_dialog_title;

    static {
        // Each value must equal the ID the packaged resources give the same-named view for
        // findViewById to find that view.
        aspect_ratio_popup_adapter = 2131296352;
        bamboo_core_pb = 2131296380;
        bamboo_core_sdk_agreement_confirm = 2131296384;
        bamboo_core_sdk_agreement_container = 2131296385;
        bamboo_notification_big_icon = 2131296396;
        bamboo_notification_big_progress = 2131296397;
        bamboo_notification_big_summary = 2131296398;
        bamboo_notification_big_title = 2131296399;
        // The plain and big_ bamboo_notification title, summary and progress IDs are distinct
        // values, so each set matches only views that carry its own IDs.
        bamboo_notification_progress = 2131296400;
        bamboo_notification_summary = 2131296401;
        bamboo_notification_title = 2131296402;
        bamboo_popup_adapter = 2131296403;
        // btn_negative and btn_positive are separate from renralix_sdk_common_dialog_cancel and
        // renralix_sdk_common_dialog_confirm further down, so the two pairs are not
        // interchangeable.
        btn_negative = 2131296427;
        btn_positive = 2131296428;
        // dialog_root and dialog_container have different values from
        // renralix_sdk_common_confirm_dialog_root and
        // renralix_sdk_common_confirm_dialog_container.
        dialog_container = 2131296502;
        dialog_root = 2131296503;
        // fl_checked and iv_checked are distinct IDs, as are fl_pay_channel_checked and
        // iv_pay_channel_checked.
        fl_checked = 2131296555;
        fl_pay_channel_checked = 2131296557;
        game_sdk_agreement_cancel = 2131296580;
        // game_sdk_agreement_confirm and bamboo_core_sdk_agreement_confirm are different values,
        // and game_sdk_agreement_confirm_tv is a third one.
        game_sdk_agreement_confirm = 2131296581;
        game_sdk_agreement_confirm_tv = 2131296582;
        game_sdk_agreement_title = 2131296586;
        game_sdk_phone_code_get = 2131296647;
        game_sdk_phone_reg_86 = 2131296651;
        game_sdk_phone_reg_phone_num = 2131296653;
        game_sdk_phone_reg_phone_num_ll = 2131296654;
        game_sdk_phone_reg_phone_root = 2131296655;
        game_sdk_phone_reg_verification = 2131296656;
        game_sdk_phone_reg_verification_ll = 2131296657;
        health_game_tip_container = 2131296694;
        health_game_tip_mask = 2131296695;
        health_game_tip_message = 2131296696;
        health_game_tip_primary = 2131296697;
        health_game_tip_switch_account = 2131296698;
        health_game_tip_title = 2131296699;
        // ivClose and iv_close differ only in naming style but have different values. Neither can
        // find a view that carries the other.
        ivClose = 2131296728;
        ivScanCursor = 2131296729;
        iv_checked = 2131296730;
        iv_close = 2131296731;
        iv_pay_channel_checked = 2131296732;
        iv_pay_channel_logo = 2131296733;
        layout_bind_action = 2131296739;
        layout_bind_confirm = 2131296740;
        layout_bind_form = 2131296741;
        layout_pay_channel_item = 2131296742;
        layout_pay_channels = 2131296743;
        layout_pay_content = 2131296744;
        layout_pay_dialog = 2131296745;
        login_item_basic_container = 2131296756;
        login_item_basic_icon = 2131296757;
        login_item_basic_text = 2131296758;
        login_item_image = 2131296762;
        login_item_image_container = 2131296763;
        previewView = 2131296947;
        // The four scanMask IDs are consecutive, in the order Bottom, Left, Right, Top, and none
        // of them equals scanOverlay.
        scanMaskBottom = 2131296968;
        scanMaskLeft = 2131296969;
        scanMaskRight = 2131296970;
        scanMaskTop = 2131296971;
        scanOverlay = 2131296972;
        scroll_pay_channels = 2131296978;
        // tvHint and tvTilte use a different naming style from tv_title and tv_message, and each
        // has a value of its own.
        tvHint = 2131297103;
        tvTilte = 2131297104;
        tv_agreement = 2131297105;
        tv_auth_login = 2131297106;
        tv_bind_confirm_cancel = 2131297107;
        tv_bind_confirm_notice = 2131297108;
        tv_bind_confirm_phone = 2131297109;
        tv_bind_confirm_submit = 2131297110;
        tv_bind_confirm_taptap_name = 2131297111;
        tv_enter = 2131297114;
        tv_message = 2131297115;
        tv_pay_amount = 2131297116;
        tv_pay_channel_title = 2131297117;
        tv_pay_confirm = 2131297118;
        tv_product_name = 2131297120;
        tv_title = 2131297124;
        renralix_game_sdk_toast = 2131297177;
        // renralix_game_sdk_toast_iv is two above renralix_game_sdk_toast, not one, so neither
        // child ID can be found by adding one to the toast ID.
        renralix_game_sdk_toast_iv = 2131297179;
        renralix_game_sdk_toast_tv = 2131297180;
        renralix_sdk_common_confirm_dialog_container = 2131297183;
        renralix_sdk_common_confirm_dialog_root = 2131297184;
        renralix_sdk_common_dialog_cancel = 2131297185;
        renralix_sdk_common_dialog_confirm = 2131297186;
        renralix_sdk_common_dialog_content = 2131297187;
        // The six renralix_sdk_common_* IDs are consecutive, with this one the largest value in
        // the class.
        renralix_sdk_common_dialog_title = 2131297188;
    }
}
