/*
 * Holds fixed int identifiers under layout names, one public constant per name, in a final class
 * that cannot be instantiated. Each value is a literal, so each field is a compile-time constant
 * that javac copies into every class reading it. Editing a number here therefore changes nothing
 * in already-compiled callers until they are rebuilt. Values rise strictly from top to bottom but
 * are not contiguous.
 */
package app.res2;

public final class LayoutRes {
  /**
   * This is the lowest value here. The next constant jumps 79 higher, to 2131493030, so no
   * identifier may be worked out by adding an offset to another.
   */
  public static final int layout_recent_item = 2131492951;

  public static final int renralix_game_sdk_account_login = 2131493030;

  public static final int renralix_game_sdk_account_register = 2131493031;

  public static final int renralix_game_sdk_age_limit = 2131493032;

  public static final int renralix_game_sdk_agreement_confirm_lm = 2131493033;

  public static final int renralix_game_sdk_anti_addiction = 2131493034;

  public static final int renralix_game_sdk_base_fragment = 2131493035;

  public static final int renralix_game_sdk_bind = 2131493036;

  public static final int renralix_game_sdk_exit = 2131493037;

  public static final int renralix_game_sdk_guest_login = 2131493038;

  public static final int renralix_game_sdk_loading_window = 2131493039;

  public static final int renralix_game_sdk_login_item = 2131493040;

  /**
   * The previous constant is 2131493040, so this one skips two numbers. The list is not a dense
   * range and cannot be walked by counting up from the first value.
   */
  public static final int renralix_game_sdk_login_item_phone = 2131493043;

  public static final int renralix_game_sdk_login_item_taptap = 2131493044;

  public static final int renralix_game_sdk_login_title = 2131493045;

  public static final int renralix_game_sdk_login_title_lm = 2131493046;

  public static final int renralix_game_sdk_logout = 2131493047;

  public static final int renralix_game_sdk_other_login = 2131493048;

  public static final int renralix_game_sdk_phone_bind = 2131493049;

  public static final int renralix_game_sdk_phone_login = 2131493050;

  public static final int renralix_game_sdk_phone_login_lm = 2131493051;

  public static final int renralix_game_sdk_phone_quick_title = 2131493052;

  public static final int renralix_game_sdk_popup = 2131493053;

  public static final int renralix_game_sdk_privacy_layout = 2131493054;

  public static final int renralix_game_sdk_real_auth = 2131493055;

  public static final int renralix_game_sdk_real_auth_lm = 2131493056;

  public static final int renralix_game_sdk_recent = 2131493057;

  public static final int renralix_game_sdk_recent_lm = 2131493058;

  public static final int renralix_game_sdk_toast = 2131493059;

  public static final int renralix_game_sdk_webview = 2131493061;

  public static final int renralix_game_sdk_webview_lm = 2131493062;

  public static final int renralix_gamse_sdk_phone_quick_login = 2131493063;

  public static final int renralix_sdk_recent_del_confirm_pop = 2131493071;

  public static final int renralix_sdk_spinner_dropdown_item = 2131493072;

  public static final int renralix_sdk_spinner_up = 2131493073;

  /**
   * The constructor is private and empty, so the class serves only as a namespace for its
   * constants.
   */
  private LayoutRes() {
  }
}
