/*
 * Holds twelve string resource ids as int fields: for the agreement-confirm, cooling-off and
 * health-tip pages, plus the privacy and user-agreement entries.
 */
package sdk.resources;

/**
 * String resource IDs of the selteto_ui pages (agreement confirm, cooling-off, health tip).
 */
public final class StringRes {
    /**
     * Holds static fields only; the private constructor blocks instantiation.
     */
    private StringRes() {}

    /**
     * Assigned in the static block, so these are not compile-time constants and callers read them
     * at run time. None of these names appears in another id class; the values follow the string
     * block after renralix_sdk_recent_del_hint (2131821074) in name order and must be matched by
     * the packaged resources.
     */
    public static final int selteto_ui_agreement_confirm_message_template;
    public static final int selteto_ui_agreement_confirm_prefix;
    public static final int selteto_ui_agreement_confirm_separator;
    public static final int selteto_ui_agreement_confirm_suffix;
    public static final int selteto_ui_cooling_off_period_message;
    public static final int selteto_ui_cooling_off_period_title;
    public static final int selteto_ui_health_game_tip_age_limit;
    public static final int selteto_ui_health_game_tip_anti_addiction;
    public static final int selteto_ui_health_game_tip_continue;
    public static final int selteto_ui_health_game_tip_exit;
    public static final int selteto_ui_privacy;
    public static final int selteto_ui_user_agreement;

    static {
        // The values are consecutive, one apart in field order, and written as literals rather
        // than read from a generated R class. They stay correct only while the packaged resources
        // assign these same numbers. Java requires each final field to be assigned exactly once in
        // this block.
        selteto_ui_agreement_confirm_message_template = 2131821076;
        selteto_ui_agreement_confirm_prefix = 2131821077;
        selteto_ui_agreement_confirm_separator = 2131821078;
        selteto_ui_agreement_confirm_suffix = 2131821079;
        selteto_ui_cooling_off_period_message = 2131821080;
        selteto_ui_cooling_off_period_title = 2131821081;
        selteto_ui_health_game_tip_age_limit = 2131821082;
        selteto_ui_health_game_tip_anti_addiction = 2131821083;
        selteto_ui_health_game_tip_continue = 2131821084;
        selteto_ui_health_game_tip_exit = 2131821085;
        selteto_ui_privacy = 2131821086;
        selteto_ui_user_agreement = 2131821087;
    }
}
