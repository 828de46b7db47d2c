/*
 * Collects view ids as int constants in a non-instantiable holder, each copied from the same-named
 * R.id entry so callers need not name R. An id only labels a view; reaching the view still takes a
 * search of an inflated hierarchy that contains it, and on the platform that search yields null
 * when nothing there carries the id. No state exists beyond these constants, so no call order
 * matters.
 */
package app.res2;

/**
 * View resource ids.
 */
public final class ViewIds {
    /**
     * These names differ in prefix from most others here, but every field is resolved the same
     * way, from R.id, and the prefix has no effect on lookup.
     */
    public static final int bamboo_core_sdk_agreement_confirm = R.id.bamboo_core_sdk_agreement_confirm;
    public static final int bamboo_core_sdk_agreement_container = R.id.bamboo_core_sdk_agreement_container;
    /**
     * A generic name such as clickable, simple, logo or webview may also be declared by another
     * resource set merged into the same R; the name then maps to a single int, and a platform
     * lookup returns the first matching view it reaches.
     */
    public static final int clickable = R.id.clickable;

    /**
     * fl_game_sdk_base_pb and game_sdk_base_pb are two distinct ids even though one name contains
     * the other.
     */
    public static final int fl_checked = R.id.fl_checked;
    public static final int fl_game_sdk_base_pb = R.id.fl_game_sdk_base_pb;
    /**
     * Because every field is a plain int, passing the wrong one compiles without error; the
     * mismatch shows only at runtime, as a null result or a view of an unexpected type.
     */
    public static final int game_sdk_account = R.id.game_sdk_account;
    public static final int game_sdk_account_agree = R.id.game_sdk_account_agree;
    public static final int game_sdk_account_login_agree = R.id.game_sdk_account_login_agree;
    public static final int game_sdk_account_other = R.id.game_sdk_account_other;
    public static final int game_sdk_account_real_auth_name = R.id.game_sdk_account_real_auth_name;
    public static final int game_sdk_account_reg_password = R.id.game_sdk_account_reg_password;
    public static final int game_sdk_account_reg_password_verify = R.id.game_sdk_account_reg_password_verify;
    public static final int game_sdk_account_reg_reg = R.id.game_sdk_account_reg_reg;
    /**
     * The age_limit and anti_addiction groups each have confirm, hint, root and switch_account
     * fields; these parallel names are separate ids, so code handling both groups needs each
     * group's own fields.
     */
    public static final int game_sdk_age_limit_confirm = R.id.game_sdk_age_limit_confirm;
    public static final int game_sdk_age_limit_hint = R.id.game_sdk_age_limit_hint;
    public static final int game_sdk_age_limit_root = R.id.game_sdk_age_limit_root;
    public static final int game_sdk_age_limit_switch_account = R.id.game_sdk_age_limit_switch_account;
    /**
     * The game_sdk_agreement group has ten fields; bamboo_core_sdk_agreement_confirm is not one of
     * them and holds whatever int R gives that other name.
     */
    public static final int game_sdk_agreement = R.id.game_sdk_agreement;
    public static final int game_sdk_agreement_agree_rb = R.id.game_sdk_agreement_agree_rb;
    public static final int game_sdk_agreement_agree_rb_rl = R.id.game_sdk_agreement_agree_rb_rl;
    public static final int game_sdk_agreement_agreement = R.id.game_sdk_agreement_agreement;
    public static final int game_sdk_agreement_cancel = R.id.game_sdk_agreement_cancel;
    public static final int game_sdk_agreement_confirm = R.id.game_sdk_agreement_confirm;
    public static final int game_sdk_agreement_confirm_tv = R.id.game_sdk_agreement_confirm_tv;
    public static final int game_sdk_agreement_privacy = R.id.game_sdk_agreement_privacy;
    public static final int game_sdk_agreement_title = R.id.game_sdk_agreement_title;
    public static final int game_sdk_agreement_tv = R.id.game_sdk_agreement_tv;
    public static final int game_sdk_anti_addiction_confirm = R.id.game_sdk_anti_addiction_confirm;
    public static final int game_sdk_anti_addiction_hint = R.id.game_sdk_anti_addiction_hint;
    public static final int game_sdk_anti_addiction_root = R.id.game_sdk_anti_addiction_root;
    public static final int game_sdk_anti_addiction_switch_account = R.id.game_sdk_anti_addiction_switch_account;
    public static final int game_sdk_auth_title = R.id.game_sdk_auth_title;

    /**
     * Blank lines and field order in this class carry no meaning, since each value comes from R by
     * name alone.
     */
    public static final int game_sdk_base_content = R.id.game_sdk_base_content;
    public static final int game_sdk_base_pb = R.id.game_sdk_base_pb;
    public static final int game_sdk_bind_btn = R.id.game_sdk_bind_btn;
    /**
     * game_sdk_bind_phone_num and game_sdk_phone_bind_phone_num share words in a different order
     * and map to different R names.
     */
    public static final int game_sdk_bind_phone_num = R.id.game_sdk_bind_phone_num;
    public static final int game_sdk_bind_verification_ll = R.id.game_sdk_bind_verification_ll;
    public static final int game_sdk_btn_ll = R.id.game_sdk_btn_ll;
    public static final int game_sdk_code_get = R.id.game_sdk_code_get;
    public static final int game_sdk_exit_cancel = R.id.game_sdk_exit_cancel;
    /**
     * game_sdk_exit_exit and game_sdk_logout_exit repeat a word inside the name; keep them as
     * spelled, since the field name must equal the R.id name for the initializer to compile.
     */
    public static final int game_sdk_exit_exit = R.id.game_sdk_exit_exit;
    public static final int game_sdk_exit_root = R.id.game_sdk_exit_root;
    public static final int game_sdk_gift_bag = R.id.game_sdk_gift_bag;
    public static final int game_sdk_guest_root = R.id.game_sdk_guest_root;
    public static final int game_sdk_guest_title = R.id.game_sdk_guest_title;
    public static final int game_sdk_guest_visitor = R.id.game_sdk_guest_visitor;
    public static final int game_sdk_hint = R.id.game_sdk_hint;
    public static final int game_sdk_login_login = R.id.game_sdk_login_login;
    public static final int game_sdk_login_password = R.id.game_sdk_login_password;
    public static final int game_sdk_login_root = R.id.game_sdk_login_root;
    public static final int game_sdk_login_title_name = R.id.game_sdk_login_title_name;
    public static final int game_sdk_login_title_portrait = R.id.game_sdk_login_title_portrait;
    public static final int game_sdk_login_user_name = R.id.game_sdk_login_user_name;
    public static final int game_sdk_logout_cancel = R.id.game_sdk_logout_cancel;
    public static final int game_sdk_logout_exit = R.id.game_sdk_logout_exit;
    public static final int game_sdk_logout_root = R.id.game_sdk_logout_root;
    /**
     * Six game_sdk_other fields have an _empty partner: code, kuaibao, password_login, qq, tap and
     * weixin; container, guest and two do not, so code that pairs them cannot assume a partner
     * exists.
     */
    public static final int game_sdk_other_code = R.id.game_sdk_other_code;
    public static final int game_sdk_other_code_empty = R.id.game_sdk_other_code_empty;
    public static final int game_sdk_other_container = R.id.game_sdk_other_container;
    public static final int game_sdk_other_guest = R.id.game_sdk_other_guest;
    public static final int game_sdk_other_kuaibao = R.id.game_sdk_other_kuaibao;
    public static final int game_sdk_other_kuaibao_empty = R.id.game_sdk_other_kuaibao_empty;
    public static final int game_sdk_other_password_login = R.id.game_sdk_other_password_login;
    public static final int game_sdk_other_password_login_empty = R.id.game_sdk_other_password_login_empty;
    public static final int game_sdk_other_qq = R.id.game_sdk_other_qq;
    public static final int game_sdk_other_qq_empty = R.id.game_sdk_other_qq_empty;
    public static final int game_sdk_other_tap = R.id.game_sdk_other_tap;
    public static final int game_sdk_other_tap_empty = R.id.game_sdk_other_tap_empty;
    public static final int game_sdk_other_two = R.id.game_sdk_other_two;
    public static final int game_sdk_other_weixin = R.id.game_sdk_other_weixin;
    public static final int game_sdk_other_weixin_empty = R.id.game_sdk_other_weixin_empty;
    public static final int game_sdk_phone_agree = R.id.game_sdk_phone_agree;
    public static final int game_sdk_phone_bind = R.id.game_sdk_phone_bind;
    public static final int game_sdk_phone_bind_back = R.id.game_sdk_phone_bind_back;
    public static final int game_sdk_phone_bind_back_iv = R.id.game_sdk_phone_bind_back_iv;
    public static final int game_sdk_phone_bind_phone_num = R.id.game_sdk_phone_bind_phone_num;
    public static final int game_sdk_phone_bind_verification = R.id.game_sdk_phone_bind_verification;
    /**
     * game_sdk_phone_code_get and game_sdk_code_get are different fields despite sharing the
     * code_get ending.
     */
    public static final int game_sdk_phone_code_get = R.id.game_sdk_phone_code_get;
    public static final int game_sdk_phone_login = R.id.game_sdk_phone_login;
    public static final int game_sdk_phone_other = R.id.game_sdk_phone_other;
    public static final int game_sdk_phone_quick_other = R.id.game_sdk_phone_quick_other;
    /**
     * This name keeps its digits as in R; they are only part of the label and are not read
     * anywhere in this class.
     */
    public static final int game_sdk_phone_reg_86 = R.id.game_sdk_phone_reg_86;
    public static final int game_sdk_phone_reg_logo = R.id.game_sdk_phone_reg_logo;
    public static final int game_sdk_phone_reg_phone_num = R.id.game_sdk_phone_reg_phone_num;
    public static final int game_sdk_phone_reg_phone_num_ll = R.id.game_sdk_phone_reg_phone_num_ll;
    public static final int game_sdk_phone_reg_phone_root = R.id.game_sdk_phone_reg_phone_root;
    public static final int game_sdk_phone_reg_verification = R.id.game_sdk_phone_reg_verification;
    public static final int game_sdk_phone_reg_verification_ll = R.id.game_sdk_phone_reg_verification_ll;
    public static final int game_sdk_pop_exit = R.id.game_sdk_pop_exit;
    /**
     * game_sdk_pop_exit and game_sdk_pop_exit_fl are two fields, and nothing here implies that the
     * view carrying one contains the other.
     */
    public static final int game_sdk_pop_exit_fl = R.id.game_sdk_pop_exit_fl;
    public static final int game_sdk_pop_logout = R.id.game_sdk_pop_logout;
    public static final int game_sdk_portrait = R.id.game_sdk_portrait;
    public static final int game_sdk_real_auth = R.id.game_sdk_real_auth;
    public static final int game_sdk_real_auth_ic_card = R.id.game_sdk_real_auth_ic_card;
    public static final int game_sdk_real_auth_root = R.id.game_sdk_real_auth_root;
    /**
     * Recent-account ids appear under three prefixes, game_sdk_recent_, recent_account_input and
     * renralix_sdk_recent_, so a search for the whole family has to cover all three.
     */
    public static final int game_sdk_recent_del_cancel = R.id.game_sdk_recent_del_cancel;
    public static final int game_sdk_recent_del_confirm = R.id.game_sdk_recent_del_confirm;
    public static final int game_sdk_recent_enter_login = R.id.game_sdk_recent_enter_login;
    public static final int game_sdk_recent_root = R.id.game_sdk_recent_root;
    public static final int game_sdk_recent_spinner = R.id.game_sdk_recent_spinner;
    public static final int game_sdk_recent_title = R.id.game_sdk_recent_title;
    public static final int game_sdk_reg_close = R.id.game_sdk_reg_close;
    public static final int game_sdk_strategy = R.id.game_sdk_strategy;
    public static final int game_sdk_switch_account = R.id.game_sdk_switch_account;
    public static final int game_sdk_tv_uid = R.id.game_sdk_tv_uid;
    public static final int game_sdk_tv_user_name = R.id.game_sdk_tv_user_name;
    public static final int game_sdk_web_title = R.id.game_sdk_web_title;
    public static final int game_sdk_webview_back = R.id.game_sdk_webview_back;
    public static final int game_sdk_webview_back_iv = R.id.game_sdk_webview_back_iv;

    /**
     * The img_ and iv_ prefixes do not limit what kind of view may carry the id, so any cast after
     * a lookup must match the view actually declared with that id.
     */
    public static final int img_delete = R.id.img_delete;
    public static final int img_expand = R.id.img_expand;
    public static final int img_phone = R.id.img_phone;

    public static final int iv_checked = R.id.iv_checked;
    public static final int iv_close = R.id.iv_close;
    public static final int ll_game_sdk_mobile = R.id.ll_game_sdk_mobile;
    public static final int ll_game_sdk_other_tap = R.id.ll_game_sdk_other_tap;
    public static final int login_item_container = R.id.login_item_container;
    public static final int login_item_custom_image = R.id.login_item_custom_image;
    public static final int login_item_icon = R.id.login_item_icon;
    public static final int login_item_taptap = R.id.login_item_taptap;
    public static final int login_item_text = R.id.login_item_text;
    public static final int logo = R.id.logo;
    public static final int phone_quick_login_layout = R.id.phone_quick_login_layout;
    public static final int recent_account_input = R.id.recent_account_input;
    /**
     * returnId and tvTilte keep their spelling from R; changing the spelling on this side alone
     * stops the initializer from compiling.
     */
    public static final int returnId = R.id.returnId;
    public static final int simple = R.id.simple;
    /**
     * tv1 has no numbered siblings in this class, so the digit indexes no series.
     */
    public static final int tv1 = R.id.tv1;
    public static final int tvTilte = R.id.tvTilte;
    public static final int tv_agreement = R.id.tv_agreement;
    public static final int tv_auth_login = R.id.tv_auth_login;
    public static final int tv_enter = R.id.tv_enter;
    public static final int tv_phone_number = R.id.tv_phone_number;
    public static final int tv_service_provider = R.id.tv_service_provider;
    public static final int view_divider = R.id.view_divider;
    public static final int webview = R.id.webview;
    /**
     * The renralix_game_sdk_bind fields and the game_sdk_bind fields are separate families, and a
     * view found under one family's id is not reachable through the other's.
     */
    public static final int renralix_game_sdk_bind = R.id.renralix_game_sdk_bind;
    public static final int renralix_game_sdk_bind_avatar = R.id.renralix_game_sdk_bind_avatar;
    public static final int renralix_game_sdk_bind_close = R.id.renralix_game_sdk_bind_close;
    public static final int renralix_game_sdk_bind_fl = R.id.renralix_game_sdk_bind_fl;
    public static final int renralix_game_sdk_bind_phone_ll = R.id.renralix_game_sdk_bind_phone_ll;
    public static final int renralix_game_sdk_bind_status = R.id.renralix_game_sdk_bind_status;
    /**
     * Suffixed names such as this one and renralix_game_sdk_eye_iv are independent ids, and each view
     * needs its own lookup.
     */
    public static final int renralix_game_sdk_eye = R.id.renralix_game_sdk_eye;
    public static final int renralix_game_sdk_eye_iv = R.id.renralix_game_sdk_eye_iv;
    public static final int renralix_game_sdk_login_title = R.id.renralix_game_sdk_login_title;
    public static final int renralix_game_sdk_name = R.id.renralix_game_sdk_name;
    public static final int renralix_game_sdk_ll = R.id.renralix_game_sdk_ll;
    public static final int renralix_game_sdk_password_ll = R.id.renralix_game_sdk_password_ll;
    /**
     * renralix_game_sdk_password_ll, ll2 and ll3 are three independent ids. The numbering implies no
     * order or relation at runtime.
     */
    public static final int renralix_game_sdk_password_ll2 = R.id.renralix_game_sdk_password_ll2;
    public static final int renralix_game_sdk_password_ll3 = R.id.renralix_game_sdk_password_ll3;
    public static final int renralix_game_sdk_progress_bar = R.id.renralix_game_sdk_progress_bar;
    /**
     * The four reg_eye fields combine a plain or _iv name with or without _verify; each of the
     * four is its own id, and neither pair is derived from the other.
     */
    public static final int renralix_game_sdk_reg_eye = R.id.renralix_game_sdk_reg_eye;
    public static final int renralix_game_sdk_reg_eye_iv = R.id.renralix_game_sdk_reg_eye_iv;
    public static final int renralix_game_sdk_reg_eye_iv_verify = R.id.renralix_game_sdk_reg_eye_iv_verify;
    public static final int renralix_game_sdk_reg_eye_verify = R.id.renralix_game_sdk_reg_eye_verify;
    /**
     * renralix_game_sdk_toast and renralix_game_sdk_toast_tv are separate ints; a search for one
     * never returns a view carrying the other.
     */
    public static final int renralix_game_sdk_toast = R.id.renralix_game_sdk_toast;
    public static final int renralix_game_sdk_toast_tv = R.id.renralix_game_sdk_toast_tv;
    public static final int renralix_game_sdk_uid = R.id.renralix_game_sdk_uid;
    /**
     * The confirm_panel and confirm_pop fields and game_sdk_recent_del_confirm are three different
     * ids with different R names.
     */
    public static final int renralix_sdk_recent_del_confirm_panel = R.id.renralix_sdk_recent_del_confirm_panel;
    public static final int renralix_sdk_recent_del_confirm_pop = R.id.renralix_sdk_recent_del_confirm_pop;
    public static final int renralix_sdk_recent_item_delete = R.id.renralix_sdk_recent_item_delete;
    public static final int renralix_sdk_recent_item_phone = R.id.renralix_sdk_recent_item_phone;
    public static final int renralix_sdk_recent_login_other = R.id.renralix_sdk_recent_login_other;

    /**
     * The private constructor keeps the final class from being instantiated, so these constants
     * are all it offers.
     */
    private ViewIds() {
    }
}
