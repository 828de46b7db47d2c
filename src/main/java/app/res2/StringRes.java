/*
 * Maps string names to fixed int identifiers, kept as literal constants in a final class whose
 * private constructor blocks instantiation. Because each field is a compile-time constant, its
 * number is baked into reading code at compile time, and it can serve as a switch case label or an
 * annotation argument. Constants are ordered by ascending value, not by name, and the sequence has
 * holes. Several names also appear in LayoutRes with other values, so callers must qualify them
 * with the class.
 */
package app.res2;

public final class StringRes {
  /**
   * This constant comes first because it has the lowest value, although by name it would sort
   * after every renralix entry. Keeping value order means a new constant goes wherever its number
   * fits. The next value, 2131820940, is 36 higher, which is the widest gap in this class. Every
   * value here lies above all LayoutRes values and below all StyleRes values, so no number is
   * shared across the three classes.
   */
  public static final int select_pay = 2131820904;

  /**
   * From here through 2131820966 the values run without a break, one per line, so within that run
   * neighbouring constants differ by exactly one.
   */
  public static final int renralix_game_delete_account = 2131820940;

  public static final int renralix_game_sdk_86 = 2131820941;

  public static final int renralix_game_sdk_accept_and_login = 2131820942;

  /**
   * This name also exists as LayoutRes.renralix_game_sdk_account_login, which holds 2131493030
   * instead of 2131820943. With both classes statically imported, the simple name would be
   * ambiguous, so write the class name. The same holds for age_limit, bind, exit, guest_login,
   * logout, phone_login and real_auth.
   */
  public static final int renralix_game_sdk_account_login = 2131820943;

  public static final int renralix_game_sdk_age_limit = 2131820944;

  public static final int renralix_game_sdk_agree = 2131820945;

  public static final int renralix_game_sdk_agreement_agree = 2131820946;

  public static final int renralix_game_sdk_agreement_confirm_prefix = 2131820947;

  public static final int renralix_game_sdk_agreement_confirm_separator = 2131820948;

  public static final int renralix_game_sdk_agreement_confirm_suffix = 2131820949;

  public static final int renralix_game_sdk_agreement_disagree = 2131820950;

  public static final int renralix_game_sdk_agreement_text1 = 2131820951;

  public static final int renralix_game_sdk_agreement_text2 = 2131820952;

  public static final int renralix_game_sdk_agreement_text3 = 2131820953;

  public static final int renralix_game_sdk_agreement_text4 = 2131820954;

  public static final int renralix_game_sdk_agreement_text5 = 2131820955;

  public static final int renralix_game_sdk_agreement_title = 2131820956;

  public static final int renralix_game_sdk_already_bind = 2131820957;

  public static final int renralix_game_sdk_and = 2131820958;

  public static final int renralix_game_sdk_anti_addiction_hint = 2131820959;

  public static final int renralix_game_sdk_anti_title = 2131820960;

  public static final int renralix_game_sdk_auth_code = 2131820961;

  public static final int renralix_game_sdk_auth_fail = 2131820962;

  public static final int renralix_game_sdk_auth_hint = 2131820963;

  public static final int renralix_game_sdk_auth_login = 2131820964;

  public static final int renralix_game_sdk_auth_success = 2131820965;

  public static final int renralix_game_sdk_auth_user_null = 2131820966;

  /**
   * The previous constant is 2131820966, so 2131820967 has no name in this class. A table indexed
   * by offset from the first value would need an empty slot here.
   */
  public static final int renralix_game_sdk_back_login = 2131820968;

  public static final int renralix_game_sdk_bind = 2131820969;

  public static final int renralix_game_sdk_bind_fail = 2131820970;

  public static final int renralix_game_sdk_bind_id = 2131820971;

  public static final int renralix_game_sdk_bind_phone = 2131820972;

  public static final int renralix_game_sdk_cancel = 2131820973;

  public static final int renralix_game_sdk_close = 2131820974;

  public static final int renralix_game_sdk_confirm = 2131820975;

  public static final int renralix_game_sdk_confirm_clear = 2131820976;

  public static final int renralix_game_sdk_confirm_exit = 2131820977;

  public static final int renralix_game_sdk_confirm_pay = 2131820978;

  public static final int renralix_game_sdk_confirm_pay_money = 2131820979;

  public static final int renralix_game_sdk_continue = 2131820980;

  public static final int renralix_game_sdk_data_parser_error = 2131820981;

  public static final int renralix_game_sdk_email_code_error = 2131820982;

  public static final int renralix_game_sdk_email_format_error = 2131820983;

  public static final int renralix_game_sdk_email_send_error = 2131820984;

  public static final int renralix_game_sdk_enter_game = 2131820985;

  public static final int renralix_game_sdk_exit = 2131820986;

  public static final int renralix_game_sdk_exit_game = 2131820987;

  public static final int renralix_game_sdk_exit_hint = 2131820988;

  public static final int renralix_game_sdk_fast_reg = 2131820989;

  public static final int renralix_game_sdk_forget_password = 2131820990;

  public static final int renralix_game_sdk_game_auth = 2131820991;

  public static final int renralix_game_sdk_get = 2131820992;

  public static final int renralix_game_sdk_guest = 2131820993;

  public static final int renralix_game_sdk_guest_login = 2131820994;

  public static final int renralix_game_sdk_haoyou_login = 2131820995;

  public static final int renralix_game_sdk_hint = 2131820996;

  public static final int renralix_game_sdk_id_card = 2131820997;

  public static final int renralix_game_sdk_input_id_card = 2131820998;

  public static final int renralix_game_sdk_input_id_card_1 = 2131820999;

  public static final int renralix_game_sdk_input_id_card_2 = 2131821000;

  public static final int renralix_game_sdk_input_login_reg = 2131821001;

  public static final int renralix_game_sdk_input_name = 2131821002;

  public static final int renralix_game_sdk_input_password = 2131821003;

  public static final int renralix_game_sdk_input_phone_account = 2131821004;

  public static final int renralix_game_sdk_input_sms_code = 2131821005;

  public static final int renralix_game_sdk_input_type_digits = 2131821006;

  public static final int renralix_game_sdk_input_user_name = 2131821007;

  public static final int renralix_game_sdk_login = 2131821008;

  public static final int renralix_game_sdk_login_fail = 2131821009;

  public static final int renralix_game_sdk_login_new = 2131821010;

  public static final int renralix_game_sdk_login_other = 2131821011;

  public static final int renralix_game_sdk_logout = 2131821012;

  public static final int renralix_game_sdk_logout_hint = 2131821013;

  public static final int renralix_game_sdk_logout_success = 2131821014;

  public static final int renralix_game_sdk_minor = 2131821015;

  public static final int renralix_game_sdk_mobile_code = 2131821016;

  public static final int renralix_game_sdk_name = 2131821017;

  public static final int renralix_game_sdk_net_net_conn = 2131821018;

  public static final int renralix_game_sdk_net_net_error = 2131821019;

  /**
   * This value follows 2131821019 and skips 2131821020. Further holes come later: four values
   * skipped before 2131821029, four before 2131821038, four before 2131821044 and two before
   * 2131821048. Any code that assumes consecutive numbers between these names would read an
   * unnamed value.
   */
  public static final int renralix_game_sdk_net_timeout = 2131821021;

  public static final int renralix_game_sdk_net_url_invalid = 2131821022;

  public static final int renralix_game_sdk_not_account = 2131821023;

  public static final int renralix_game_sdk_not_auth = 2131821024;

  public static final int renralix_game_sdk_not_bind = 2131821025;

  public static final int renralix_game_sdk_other = 2131821029;

  public static final int renralix_game_sdk_password_error = 2131821031;

  public static final int renralix_game_sdk_password_verify_error = 2131821032;

  public static final int renralix_game_sdk_pay_aipay = 2131821033;

  public static final int renralix_game_sdk_pay_error = 2131821038;

  public static final int renralix_game_sdk_pay_fail = 2131821039;

  public static final int renralix_game_sdk_pay_success = 2131821044;

  public static final int renralix_game_sdk_pay_wechat = 2131821045;

  public static final int renralix_game_sdk_phone_login = 2131821048;

  public static final int renralix_game_sdk_phone_num_error = 2131821049;

  public static final int renralix_game_sdk_phone_quick_login = 2131821050;

  public static final int renralix_game_sdk_pleale_privacy = 2131821051;

  public static final int renralix_game_sdk_please_login = 2131821052;

  public static final int renralix_game_sdk_privacy = 2131821053;

  public static final int renralix_game_sdk_privacy_policy = 2131821054;

  public static final int renralix_game_sdk_real_auth = 2131821055;

  public static final int renralix_game_sdk_reg = 2131821056;

  public static final int renralix_game_sdk_reg_and_login = 2131821057;

  public static final int renralix_game_sdk_request_pay_channel_fail = 2131821058;

  /**
   * The previous constant is 2131821058, so 2131821059 is skipped. From here to the end of the
   * class the values run consecutively again.
   */
  public static final int renralix_game_sdk_sms_resend = 2131821060;

  public static final int renralix_game_sdk_smscode_error = 2131821061;

  public static final int renralix_game_sdk_smscode_send_success = 2131821062;

  public static final int renralix_game_sdk_ssl_ertificate_error = 2131821063;

  public static final int renralix_game_sdk_switch = 2131821064;

  public static final int renralix_game_sdk_switch_account = 2131821065;

  public static final int renralix_game_sdk_taptap_login = 2131821066;

  public static final int renralix_game_sdk_unknown_name = 2131821067;

  public static final int renralix_game_sdk_user_agreement = 2131821068;

  public static final int renralix_game_sdk_user_protocol = 2131821069;

  public static final int renralix_game_sdk_username_error = 2131821070;

  public static final int renralix_game_sdk_verify_password = 2131821071;

  public static final int renralix_game_sdk_welcome = 2131821072;

  public static final int renralix_game_sdk_wrong_input_name = 2131821073;

  /**
   * This is the highest value, 2131821074. The range from 2131820904 to here covers 171 numbers,
   * but only 119 constants are defined. A count of constants cannot be used to bound a loop over
   * this range.
   */
  public static final int renralix_sdk_recent_del_hint = 2131821074;

  /**
   * The constructor is private, and the class is final. As a result, the static fields are the
   * only usable members.
   */
  private StringRes() {
  }
}
