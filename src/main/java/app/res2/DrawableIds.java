/*
 * Exposes drawable resource ids as int constants in a final class that cannot be instantiated,
 * each field assigned from the R.drawable entry of the same name. The values are handles, not
 * images: a Drawable exists only once an id is resolved through the platform's resources, and the
 * resource behind the id decides whether that is a bitmap, shape, selector or another drawable
 * type. The class has no methods and no mutable state, so no call order applies.
 */
package app.res2;

/**
 * Drawable resource ids.
 */

public final class DrawableIds {
    public static final int bg_check_lm = R.drawable.bg_check_lm;
    /**
     * Some initializers wrap after R.drawable or after R; the break falls between tokens of one
     * qualified name, so each is still a single field read.
     */
    public static final int bg_dialog_middle_selteto = R.drawable
        .bg_dialog_middle_selteto;
    public static final int bg_dialog_tall_selteto = R.drawable
        .bg_dialog_tall_selteto;
    public static final int bg_input_bar = R.drawable.bg_input_bar;
    public static final int bg_loading_lm_renralix_sdk = R.drawable.bg_loading_lm_renralix_sdk;
    public static final int bg_recent_up_item_lm = R.drawable.bg_recent_up_item_lm;
    public static final int btn_dialog_close = R.drawable.btn_dialog_close;
    /**
     * btn_dialog_lm_left/right and btn_dialog_left/right_selteto form two parallel left and right
     * pairs; mixing one side from each pair still compiles, since every field is a plain int.
     */
    public static final int btn_dialog_left_selteto = R.drawable
        .btn_dialog_left_selteto;
    public static final int btn_dialog_lm_left = R.drawable.btn_dialog_lm_left;
    public static final int btn_dialog_lm_right = R.drawable.btn_dialog_lm_right;
    public static final int btn_dialog_right_selteto = R.drawable
        .btn_dialog_right_selteto;
    public static final int btn_dialog_selteto = R.drawable.btn_dialog_selteto;
    public static final int btn_enter_game = R.drawable.btn_enter_game;
    public static final int btn_taptap_login = R.drawable.btn_taptap_login;
    /**
     * The four iv_arrow fields are independent ids; nothing here links the direction in one name
     * to another, so a different arrow means naming a different field.
     */
    public static final int iv_arrow_down = R.drawable.iv_arrow_down;
    public static final int iv_arrow_grey = R.drawable.iv_arrow_grey;
    public static final int iv_arrow_start = R.drawable.iv_arrow_start;
    public static final int iv_arrow_up = R.drawable.iv_arrow_up;
    public static final int iv_checked_lm = R.drawable.iv_checked_lm;
    public static final int iv_divider_login = R.drawable.iv_divider_login;
    /**
     * iv_loading_lm_renralix_sdk and bg_loading_lm_renralix_sdk share a suffix but are separate
     * fields, as are shape_loading_bg and renralix_game_sdk_loading_spinner.
     */
    public static final int iv_loading_lm_renralix_sdk = R.drawable.iv_loading_lm_renralix_sdk;
    public static final int iv_recent_divider_lm = R.drawable.iv_recent_divider_lm;
    public static final int iv_taptap_logo = R.drawable.iv_taptap_logo;
    public static final int iv_taptap_logo_mini = R.drawable.iv_taptap_logo_mini;
    public static final int iv_taptap_txt_lm = R.drawable.iv_taptap_txt_lm;
    public static final int iv_tip_logo_welcome = R.drawable.iv_tip_logo_welcome;
    /**
     * shape_checked_img and shape_uncheck_img are a pair whose spelling is not symmetric; use each
     * name exactly as declared, since it must equal its R.drawable name.
     */
    public static final int shape_checked_img = R.drawable.shape_checked_img;
    public static final int shape_loading_bg = R.drawable.shape_loading_bg;
    public static final int shape_lv_dialog_header = R.drawable
        .shape_lv_dialog_header;
    public static final int shape_uncheck_img = R.drawable.shape_uncheck_img;
    public static final int shape_welcome_bg = R.drawable.shape_welcome_bg;
    /**
     * The renralix_ prefixed ids follow in roughly alphabetical order; the order only aids
     * reading, since each initializer stands alone and none reads another field here.
     */
    public static final int renralix_game_login_bg = R.drawable.renralix_game_login_bg;
    public static final int renralix_game_sdk_account = R.drawable
        .renralix_game_sdk_account;
    public static final int renralix_game_sdk_back = R.drawable.renralix_game_sdk_back;
    public static final int renralix_game_sdk_bg = R.drawable.renralix_game_sdk_bg;
    public static final int renralix_game_sdk_bind_bg_shade = R.drawable
        .renralix_game_sdk_bind_bg_shade;
    public static final int renralix_game_sdk_btn_bg = R.drawable.renralix_game_sdk_btn_bg;
    public static final int renralix_game_sdk_btn_bg_taptap = R.drawable
        .renralix_game_sdk_btn_bg_taptap;
    /**
     * The gradient and gradient_click fields are two separate drawables; nothing in this class
     * derives the click variant from the other.
     */
    public static final int renralix_game_sdk_btn_gradient_bg = R.drawable
        .renralix_game_sdk_btn_gradient_bg;
    public static final int renralix_game_sdk_btn_gradient_click_bg = R
        .drawable.renralix_game_sdk_btn_gradient_click_bg;
    public static final int renralix_game_sdk_btn_shape = R.drawable
        .renralix_game_sdk_btn_shape;
    public static final int renralix_game_sdk_close = R.drawable.renralix_game_sdk_close;
    public static final int renralix_game_sdk_et_cursor = R.drawable
        .renralix_game_sdk_et_cursor;
    /**
     * The eye_close and eye_open fields are separate ids; this class keeps no state about which
     * one is shown, so switching between them is the caller's job.
     */
    public static final int renralix_game_sdk_eye_close = R.drawable
        .renralix_game_sdk_eye_close;
    public static final int renralix_game_sdk_eye_open = R.drawable
        .renralix_game_sdk_eye_open;
    public static final int renralix_game_sdk_input_login = R.drawable
        .renralix_game_sdk_input_login;
    public static final int renralix_game_sdk_kuaibao = R.drawable
        .renralix_game_sdk_kuaibao;
    public static final int renralix_game_sdk_loading_spinner = R.drawable
        .renralix_game_sdk_loading_spinner;
    public static final int renralix_game_sdk_login_logo = R.drawable
        .renralix_game_sdk_login_logo;
    public static final int renralix_game_sdk_login_title_bg = R.drawable
        .renralix_game_sdk_login_title_bg;
    /**
     * Names such as this one and renralix_game_sdk_wexin are spelled as in R. Changing the spelling
     * here alone breaks the build.
     */
    public static final int renralix_game_sdk_pay_aipay = R.drawable
        .renralix_game_sdk_pay_aipay;
    public static final int renralix_game_sdk_pay_wechat = R.drawable
        .renralix_game_sdk_pay_wechat;
    public static final int renralix_game_sdk_phone = R.drawable.renralix_game_sdk_phone;
    public static final int renralix_game_sdk_phone_et_bg = R.drawable
        .renralix_game_sdk_phone_et_bg;
    public static final int renralix_game_sdk_phone_gray = R.drawable
        .renralix_game_sdk_phone_gray;
    /**
     * This, renralix_game_sdk_phone, renralix_game_sdk_phone_gray and renralix_sdk_phone are separate
     * resources with separate ids despite similar names, so pick by exact name.
     */
    public static final int renralix_game_sdk_phone_lm = R.drawable.renralix_game_sdk_phone_lm;
    public static final int renralix_game_sdk_pop_account = R.drawable
        .renralix_game_sdk_pop_account;
    public static final int renralix_game_sdk_pop_avatar_border_inside = R
        .drawable.renralix_game_sdk_pop_avatar_border_inside;
    public static final int renralix_game_sdk_pop_avatar_border_outside = R
        .drawable.renralix_game_sdk_pop_avatar_border_outside;
    public static final int renralix_game_sdk_pop_fitt = R.drawable
        .renralix_game_sdk_pop_fitt;
    public static final int renralix_game_sdk_pop_introduction = R.drawable
        .renralix_game_sdk_pop_introduction;
    public static final int renralix_game_sdk_qq = R.drawable.renralix_game_sdk_qq;
    /**
     * rb_bg, rb_bg_choose and rb_bg_default are three fields; a caller choosing one by state must
     * name it directly, as no lookup by suffix exists here.
     */
    public static final int renralix_game_sdk_rb_bg = R.drawable.renralix_game_sdk_rb_bg;
    public static final int renralix_game_sdk_rb_bg_choose = R.drawable
        .renralix_game_sdk_rb_bg_choose;
    public static final int renralix_game_sdk_rb_bg_default = R.drawable
        .renralix_game_sdk_rb_bg_default;
    public static final int renralix_game_sdk_select_phone_quick_login = R
        .drawable.renralix_game_sdk_select_phone_quick_login;
    /**
     * The three suspended_ball fields keep their spellings from R, lift included; no field maps to
     * another, so each variant is chosen by its exact name.
     */
    public static final int renralix_game_sdk_suspended_ball = R.drawable
        .renralix_game_sdk_suspended_ball;
    public static final int renralix_game_sdk_suspended_ball_lift = R.drawable
        .renralix_game_sdk_suspended_ball_lift;
    public static final int renralix_game_sdk_suspended_ball_right = R
        .drawable.renralix_game_sdk_suspended_ball_right;
    public static final int renralix_game_sdk_taptap = R.drawable.renralix_game_sdk_taptap;
    public static final int renralix_game_sdk_text_click = R.drawable
        .renralix_game_sdk_text_click;
    /**
     * The three toast fields share a prefix but are separate ids and are not combined anywhere in
     * this class.
     */
    public static final int renralix_game_sdk_toast_bg = R.drawable.renralix_game_sdk_toast_bg;
    public static final int renralix_game_sdk_toast_green_bg = R.drawable
        .renralix_game_sdk_toast_green_bg;
    public static final int renralix_game_sdk_toast_success = R.drawable
        .renralix_game_sdk_toast_success;
    public static final int renralix_game_sdk_wexin = R.drawable.renralix_game_sdk_wexin;
    public static final int renralix_game_sdk_wrong = R.drawable.renralix_game_sdk_wrong;
    public static final int renralix_game_spinner_bg = R.drawable.renralix_game_spinner_bg;
    /**
     * renralix_login_title_bg_white and renralix_game_sdk_login_title_bg differ in prefix as well
     * as ending, so a search by one prefix misses the other.
     */
    public static final int renralix_login_title_bg_white = R.drawable.renralix_login_title_bg_white;
    public static final int renralix_sdk_del = R.drawable.renralix_sdk_del;
    public static final int renralix_sdk_divider_line = R.drawable.renralix_sdk_divider_line;
    public static final int renralix_sdk_dropdown = R.drawable.renralix_sdk_dropdown;
    public static final int renralix_sdk_phone = R.drawable.renralix_sdk_phone;
    public static final int renralix_sdk_spinner_border = R.drawable.renralix_sdk_spinner_border;
    public static final int renralix_sdk_spinner_dropdown_bg = R.drawable.renralix_sdk_spinner_dropdown_bg;

    /**
     * Only this private constructor exists, so the class cannot be instantiated from outside and
     * its fields are reached statically.
     */
    private DrawableIds() {
    }
}
