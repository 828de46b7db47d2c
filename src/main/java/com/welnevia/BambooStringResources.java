/*
 * Holds int ids of string resources for lookups such as context.getString, which
 * BambooNotification uses for its channel name. Most fields are set inline, which makes them
 * compile-time constants that the compiler copies into code reading them. The rest are blank
 * finals assigned in the static block, so readers load them at run time when the class
 * initializes. The class is final with a private constructor, so it serves only as a holder of
 * these fields.
 */
package com.welnevia;

final public class BambooStringResources {
    /**
     * This is a blank final that gets its value in the static block, so it is not a constant
     * expression and cannot be used as a switch case label.
     */
    public static final int bamboo_core_delete_account_confirm;
    /**
     * Inline values like this are copied into compiled callers, so a change reaches only callers
     * that are compiled again.
     */
    public static final int bamboo_core_sdk_accept = 2131820600;
    public static final int bamboo_core_sdk_agreement1 = 2131820601;
    public static final int bamboo_core_sdk_agreement2 = 2131820602;
    public static final int bamboo_core_sdk_agreement3 = 2131820603;
    public static final int bamboo_core_sdk_agreement4 = 2131820604;
    public static final int bamboo_core_sdk_agreement5 = 2131820605;
    public static final int bamboo_core_sdk_agreement_cancellation_1 = 2131820606;
    public static final int bamboo_core_sdk_agreement_cancellation_2 = 2131820607;
    public static final int bamboo_core_sdk_agreement_cancellation_3 = 2131820608;
    public static final int bamboo_core_sdk_agreement_cancellation_4 = 2131820609;
    public static final int bamboo_core_sdk_agreement_cancellation_5 = 2131820610;
    public static final int bamboo_core_sdk_agreement_cancellation_6 = 2131820611;
    public static final int bamboo_core_sdk_agreement_cancellation_7 = 2131820612;
    public static final int bamboo_core_sdk_agreement_cancellation_title = 2131820613;
    public static final int bamboo_core_sdk_agreement_deny_hint = 2131820614;
    public static final int bamboo_core_sdk_agreement_lm_1;
    public static final int bamboo_core_sdk_agreement_lm_2;
    public static final int bamboo_core_sdk_agreement_lm_3;
    public static final int bamboo_core_sdk_agreement_lm_4;
    public static final int bamboo_core_sdk_agreement_lm_5;
    public static final int bamboo_core_sdk_agreement_title = 2131820620;
    public static final int bamboo_core_sdk_anti_addiction_hint = 2131820621;
    public static final int bamboo_core_sdk_anti_title = 2131820622;
    public static final int bamboo_core_sdk_app_init_missing;
    public static final int bamboo_core_sdk_bind_inherit_success;
    public static final int bamboo_core_sdk_cancel;
    public static final int bamboo_core_sdk_cancellation_2 = 2131820626;
    public static final int bamboo_core_sdk_close = 2131820627;
    public static final int bamboo_core_sdk_confirm;
    public static final int bamboo_core_sdk_delete_account;
    public static final int bamboo_core_sdk_delete_account_count_down;
    public static final int bamboo_core_sdk_delete_hint;
    public static final int bamboo_core_sdk_game_comment_btn = 2131820632;
    public static final int bamboo_core_sdk_game_comment_msg = 2131820633;
    public static final int bamboo_core_sdk_game_comment_title = 2131820634;
    public static final int bamboo_core_sdk_init_log;
    public static final int bamboo_core_sdk_install = 2131820636;
    public static final int bamboo_core_sdk_net_error;
    public static final int bamboo_core_sdk_play_store_update = 2131820638;
    public static final int bamboo_core_sdk_play_store_update_hint = 2131820639;
    public static final int bamboo_core_sdk_privacy_agreement;
    /**
     * Read by BambooNotification.createNotificationChannel as the channel's display name.
     */
    public static final int bamboo_core_sdk_prop_build_over;
    public static final int bamboo_core_sdk_referrer_code = 2131820642;
    public static final int bamboo_core_sdk_referrer_empty;
    public static final int bamboo_core_sdk_referrer_hint1 = 2131820644;
    public static final int bamboo_core_sdk_referrer_hint2 = 2131820645;
    public static final int bamboo_core_sdk_referrer_input_et_hint = 2131820646;
    public static final int bamboo_core_sdk_reject = 2131820647;
    public static final int bamboo_core_sdk_ssl_ertificate_error;
    public static final int bamboo_core_sdk_switch_account = 2131820650;
    public static final int bamboo_core_sdk_test_mode;
    public static final int bamboo_core_sdk_user_agreement;
    public static final int bamboo_core_sdk_user_agreement_cancellation = 2131820653;
    public static final int bamboo_core_sdk_user_empty;
    /**
     * Each value must equal an id in the app's resource table; getString with an id that is not
     * there throws Resources.NotFoundException.
     */
    public static final int renralix_game_sdk_net_not_conn = 2131821020;

    static {
        // Every blank final above must be assigned exactly once in this block; leaving one out or
        // assigning it twice is a compile error.
        bamboo_core_delete_account_confirm = 2131820599;
        bamboo_core_sdk_agreement_lm_1 = 2131820615;
        bamboo_core_sdk_agreement_lm_2 = 2131820616;
        bamboo_core_sdk_agreement_lm_3 = 2131820617;
        bamboo_core_sdk_agreement_lm_4 = 2131820618;
        bamboo_core_sdk_agreement_lm_5 = 2131820619;
        bamboo_core_sdk_app_init_missing = 2131820623;
        bamboo_core_sdk_bind_inherit_success = 2131820624;
        bamboo_core_sdk_cancel = 2131820625;
        bamboo_core_sdk_confirm = 2131820628;
        bamboo_core_sdk_delete_account = 2131820629;
        bamboo_core_sdk_delete_account_count_down = 2131820630;
        bamboo_core_sdk_delete_hint = 2131820631;
        bamboo_core_sdk_init_log = 2131820635;
        bamboo_core_sdk_net_error = 2131820637;
        bamboo_core_sdk_privacy_agreement = 2131820640;
        bamboo_core_sdk_prop_build_over = 2131820641;
        bamboo_core_sdk_referrer_empty = 2131820643;
        bamboo_core_sdk_ssl_ertificate_error = 2131820649;
        bamboo_core_sdk_test_mode = 2131820651;
        bamboo_core_sdk_user_agreement = 2131820652;
        bamboo_core_sdk_user_empty = 2131820654;
    }

    /**
     * The private constructor blocks instantiation, leaving only the static fields for use.
     */
    private BambooStringResources() { }
}
