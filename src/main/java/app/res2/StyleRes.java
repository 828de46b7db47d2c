/*
 * Holds fixed int identifiers under style names as literal compile-time constants. They sit in a
 * final class that cannot be instantiated and are listed in ascending value.
 */
package app.res2;

public final class StyleRes {
  /**
   * This value is 1168 below the next one, which is the only gap larger than one in this class.
   * From 2131887260 to 2131887274 the fifteen values run consecutively.
   */
  public static final int BambooDialog = 2131886092;

  public static final int renralixSdkSpinnerStyle = 2131887260;

  public static final int renralix_sdk_agreement_layout = 2131887261;

  public static final int renralix_sdk_btn = 2131887262;

  public static final int renralix_sdk_iv_icon = 2131887263;

  public static final int renralix_sdk_iv_pwd_eye = 2131887264;

  public static final int renralix_sdk_privacy_theme_white = 2131887265;

  public static final int renralix_sdk_style_btn_minor = 2131887266;

  public static final int renralix_sdk_style_btn_primary = 2131887267;

  public static final int renralix_sdk_style_btn_primary_full = 2131887268;

  public static final int renralix_sdk_style_et_full = 2131887269;

  public static final int renralix_sdk_style_et_minor = 2131887270;

  public static final int renralix_sdk_style_phone_login_dialog = 2131887271;

  public static final int renralix_sdk_title_logo = 2131887272;

  public static final int renralix_sdk_tv_agreement = 2131887273;

  public static final int renralix_sdk_tv_agreement_clickable = 2131887274;

  /**
   * The constructor is private, so no instance can be created.
   */
  private StyleRes() {
  }
}
