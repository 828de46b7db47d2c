/*
 * Gathers the int ids of the SDK's views as compile-time constants in one final class that cannot
 * be instantiated, so lookups can use a name instead of a bare number. The values rise with each
 * field but, unlike the layout ids, they have gaps. The order follows the value rather than the
 * name, which is why webview sits before the renralix fields.
 */
package com.welnevia;

/**
 * Resource ids of the SDK's views.
 */
public final class BambooViewIds {
  /**
   * As constant variables these values are copied into calling code at compile time, so editing
   * one without recompiling its users leaves those users holding the old number.
   */
  public static final int app_download_btn = 2131296337;

  public static final int app_download_progress = 2131296338;

  public static final int app_download_progress_tv = 2131296339;

  public static final int app_download_stated = 2131296340;

  public static final int app_download_title = 2131296341;

  public static final int app_download_total_size = 2131296342;

  public static final int app_update_btn = 2131296343;

  public static final int app_update_current_version = 2131296344;

  public static final int app_update_current_version_tv = 2131296345;

  public static final int app_update_new_version = 2131296346;

  public static final int app_update_new_version_tv = 2131296347;

  public static final int app_update_pack_size = 2131296348;

  public static final int app_update_size_tv = 2131296349;

  /**
   * Shares its name with a layout id in BambooLayoutIds but holds a different value, 2131296362
   * here against 2131492895 there, so the class used to qualify the name decides which id a call
   * gets.
   */
  public static final int bamboo_core_agreement_list = 2131296362;

  public static final int bamboo_core_delete_back = 2131296363;

  public static final int bamboo_core_delete_back_iv = 2131296364;

  public static final int bamboo_core_delete_bottom = 2131296365;

  public static final int bamboo_core_delete_cancel = 2131296366;

  public static final int bamboo_core_delete_confirm = 2131296367;

  public static final int bamboo_core_delete_webview = 2131296368;

  public static final int bamboo_core_dialog_agreement_panel = 2131296369;

  public static final int bamboo_core_dialog_cancel = 2131296370;

  public static final int bamboo_core_dialog_confirm = 2131296371;

  public static final int bamboo_core_dialog_content = 2131296372;

  public static final int bamboo_core_dialog_content_ll = 2131296373;

  public static final int bamboo_core_dialog_double_ll = 2131296374;

  public static final int bamboo_core_dialog_root = 2131296375;

  public static final int bamboo_core_dialog_single = 2131296376;

  public static final int bamboo_core_dialog_single_content = 2131296377;

  public static final int bamboo_core_dialog_tips = 2131296378;

  public static final int bamboo_core_dialog_title = 2131296379;

  public static final int bamboo_core_pb = 2131296380;

  public static final int bamboo_core_sdk_agreement5 = 2131296381;

  public static final int bamboo_core_sdk_agreement_accept = 2131296382;

  public static final int bamboo_core_sdk_agreement_base = 2131296383;

  /**
   * The value jumps from 2131296383 to 2131296386 here, so an id cannot be derived from its
   * neighbour by adding one.
   */
  public static final int bamboo_core_sdk_agreement_delete = 2131296386;

  public static final int bamboo_core_sdk_agreement_deny = 2131296387;

  public static final int bamboo_core_sdk_agreement_list_quit = 2131296388;

  public static final int bamboo_core_sdk_agreement_panel = 2131296389;

  public static final int bamboo_core_sdk_anti_addiction_root = 2131296390;

  public static final int bamboo_core_sdk_anti_confirm = 2131296391;

  public static final int bamboo_core_sdk_anti_switch_account = 2131296392;

  public static final int bamboo_core_splash_base = 2131296393;

  public static final int bamboo_core_splash_iv = 2131296394;

  public static final int bamboo_core_splash_vv = 2131296395;

  /**
   * Another gap, from 2131296395 to 2131296412; the fields from here on keep ascending but are
   * spaced unevenly.
   */
  public static final int bamboo_update_describe = 2131296412;

  public static final int bamboo_update_describe_sv = 2131296413;

  public static final int bamboo_update_icon = 2131296414;

  public static final int bamboo_update_title = 2131296415;

  public static final int game_sdk_agreement_root = 2131296584;

  public static final int game_sdk_agreement_tip = 2131296585;

  public static final int game_sdk_agreement_title = 2131296586;

  public static final int game_sdk_agreement_tv_privacy_agreement = 2131296588;

  public static final int game_sdk_agreement_tv_sdk = 2131296589;

  public static final int game_sdk_agreement_tv_user_agreement = 2131296590;

  /**
   * The cancel and confirm ids each have a second field with a 2 suffix, and all four values
   * differ, running from 2131296671 through 2131296674, so each names its own view.
   */
  public static final int game_sdk_referrer_cancel = 2131296671;

  public static final int game_sdk_referrer_cancel2 = 2131296672;

  public static final int game_sdk_referrer_confirm = 2131296673;

  public static final int game_sdk_referrer_confirm2 = 2131296674;

  public static final int game_sdk_referrer_et = 2131296675;

  public static final int game_sdk_web_title = 2131296681;

  public static final int game_sdk_webview_back = 2131296682;

  public static final int game_sdk_webview_back_iv = 2131296683;

  /**
   * The only field whose name carries no prefix; its value 2131297142 still sits between its
   * neighbours, keeping the ascending order.
   */
  public static final int webview = 2131297142;

  public static final int renralix_bamboo_sdk_progress_bar = 2131297154;

  public static final int renralix_game_sdk_bind_status = 2131297161;

  public static final int renralix_game_sdk_referrer_hint_ll = 2131297171;

  public static final int renralix_game_sdk_referrer_input_ll = 2131297172;

  public static final int renralix_game_sdk_toast = 2131297177;

  public static final int renralix_game_sdk_toast_close = 2131297178;

  public static final int renralix_game_sdk_toast_iv = 2131297179;

  public static final int renralix_game_sdk_toast_tv = 2131297180;

  /**
   * Private, so the class is never instantiated and only its static fields are used.
   */
  private BambooViewIds() {
  }
}
