/*
 * Holds one int constant per SDK layout so code can name a layout without a literal. The values
 * climb by one from 2131492895 to 2131492913, and the class is final with a private constructor,
 * so it is never extended or instantiated.
 */
package com.welnevia;

/**
 * Resource ids of the SDK's layouts.
 */
public final class BambooLayoutIds {
  /**
   * Each field is a compile-time constant, so Java inlines its value into callers, and changing a
   * number needs every user recompiled.
   */
  public static final int bamboo_core_agreement_list = 2131492895;

  public static final int bamboo_core_app_download = 2131492896;

  public static final int bamboo_core_app_update = 2131492897;

  public static final int bamboo_core_app_update_simple = 2131492898;

  public static final int bamboo_core_delete_account = 2131492899;

  public static final int bamboo_core_dialog = 2131492900;

  public static final int bamboo_core_dialog_agreement_style = 2131492901;

  public static final int bamboo_core_sdk_agreement = 2131492902;

  public static final int bamboo_core_sdk_agreement_lm = 2131492903;

  public static final int bamboo_core_sdk_anti_addiction = 2131492904;

  public static final int bamboo_core_sdk_base_fragment = 2131492905;

  public static final int bamboo_core_sdk_base_window = 2131492906;

  public static final int bamboo_core_sdk_loading = 2131492907;

  public static final int bamboo_core_sdk_referrer_input = 2131492908;

  public static final int bamboo_core_sdk_reminder = 2131492909;

  public static final int bamboo_core_sdk_toast = 2131492910;

  public static final int bamboo_core_sdk_webview_layout = 2131492911;

  public static final int bamboo_core_sdk_webview_layout_lm = 2131492912;

  public static final int bamboo_core_splash = 2131492913;

  /**
   * Private, so the class stays a holder of static constants only.
   */
  private BambooLayoutIds() {
  }
}
