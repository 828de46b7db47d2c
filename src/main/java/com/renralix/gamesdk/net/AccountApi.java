/*
 * Builds and sends the SDK's account HTTP requests: logins by phone, carrier rapid auth, password,
 * visitor, QQ and WeChat, plus SMS codes, binding, real-name, play log and WeChat token calls.
 * Calls to the SDK's own service go through newApiRequest, which attaches the query string from
 * buildCommonParams. The WeChat token calls use newExternalRequest with a full URL instead. Most
 * responses reach the caller through dispatchSuccess or dispatchFailure, which post onto the main
 * handler and drop a null callback. Several login success paths first store the raw body under
 * "user_info" and some parse it into the current user before the caller hears of it.
 */
package com.renralix.gamesdk.net;

import android.text.TextUtils;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.RealNameUtils;
import com.renralix.gamesdk.common.SdkUtils;

import app.account.AppConfig;
import app.account.SdkManager;

import app.cps.AppInfo;
import app.cps.UrlEncoder;

import model.AccountRecord;
import model.DeviceManager;
import model.UserInfo;

import http.HttpClient;
import http.HttpRequests;
import http.ResponseCallback;

import app.util2.DeviceId;
import app.util2.SdkVersion;

import app.res2.StringRes;

public class AccountApi {

  /**
   * Exchanges a WeChat OAuth code for a token at the configured WeChat API base URL. The caller's
   * callback is handed straight to the request, so it bypasses the dispatch helpers and their
   * main-handler posting.
   */
  public static void getWeixinAccessToken(String appId, String secret, String code,
      ResponseCallback b) {
    newExternalRequest(AppConfig.getInstance().getWxApiUrl() + "/sns/oauth2/access_token")
        .addParam("appid", appId)
        .addOptionalParam("secret", secret)
        .addOptionalParam("code", code)
        .addParam("grant_type", "authorization_code")
        .setCallback(b)
        .execute();
  }

  /**
   * On success the raw body is stored under "user_info" before the caller is notified. Unlike
   * mobileLogin, it is not parsed and no current user is set.
   */
  public static void qqLogin(String accessToken, String openId, ResponseCallback b) {
    newApiRequest("/login/qq")
        .addOptionalParam("access_token", accessToken)
        .addOptionalParam("open_id", openId)
        .setCallback(new ResponseCallback() {
            @Override
            public void onFail(int code, String message) {
                dispatchFailure(code, message, b);
            }

            @Override
            public void onSuccess(String result) {
                PrefsStore.putString("user_info", result);
                dispatchSuccess(result, b);
            }
        })
        .execute();
  }

  /**
   * Although the URL is external, the common parameters are attached through setCommonParams. A
   * success body is stored under the same "user_info" key the logins use, replacing whatever was
   * saved there.
   */
  public static void refreshWeixinToken(String appId, String refreshToken, ResponseCallback b) {
    newExternalRequest(AppConfig.getInstance().getWxApiUrl() + "/sns/oauth2/refresh_token")
        .setCommonParams(buildCommonParams())
        .addParam("appid", appId)
        .addOptionalParam("refresh_token", refreshToken)
        .addParam("grant_type", "refresh_token")
        .setCallback(new ResponseCallback() {
            @Override
            public void onFail(int code, String message) {
                dispatchFailure(code, message, b);
            }

            @Override
            public void onSuccess(String result) {
                PrefsStore.putString("user_info", result);
                dispatchSuccess(result, b);
            }
        })
        .execute();
  }

  /**
   * A null callback is dropped. Otherwise onFail runs later on the main handler's thread, after
   * this method has returned.
   */
  private static void postFailure(int code, String message, ResponseCallback b) {
    if (b != null) {
      SdkManager.getMainHandler().post(() -> invokeFailure(b, code, message));
    }
  }

  /**
   * Same as postFailure but for success; delivery is asynchronous, so state changed before this
   * call is visible when onSuccess runs.
   */
  private static void postSuccess(String body, ResponseCallback b) {
    if (b != null) {
      SdkManager.getMainHandler().post(() -> invokeSuccess(b, body));
    }
  }

  private static void invokeFailure(ResponseCallback cb, int code, String msg) {
    cb.onFail(code, msg);
  }

  private static void invokeSuccess(ResponseCallback cb, String body) {
    cb.onSuccess(body);
  }

  /**
   * Takes an absolute URL and adds no common parameters.
   */
  private static HttpClient.RequestBuilder newExternalRequest(String url) {
    return HttpRequests.forUrl(url);
  }

  /**
   * The path is relative to the SDK service. The common parameters are rebuilt on every call, so
   * changes in config or in the stored user id or open id show up in the next request.
   */
  private static HttpClient.RequestBuilder newApiRequest(String path) {
    return HttpRequests.forApi(path, buildCommonParams());
  }

  /** Query string of the common parameters sent with every API request. */
  public static String buildCommonParams() {
    String pkg;
    // Only source_channel, media_source and ad_position (and later package_name and open_id) are
    // URL-encoded. The other values are appended raw and must already be URL-safe. Both
    // sdk_channel and channel take getSdkChannel.
    String base = "app_id=" + AppConfig.getInstance().getAppId() +
        "&sdk_channel=" + AppConfig.getInstance().getSdkChannel() +
        "&channel=" + AppConfig.getInstance().getSdkChannel() +
        "&did=" + DeviceId.get() +
        "&agent=" + DeviceManager.getAgent() +
        "&sdk_version=" + SdkVersion.get() +
        "&device_type=" + DeviceManager.getDeviceType() +
        "&source_channel=" + UrlEncoder.encode(AppConfig.getInstance().getSourceChannel()) +
        "&media_source=" + UrlEncoder.encode(AppConfig.getInstance().getResolvedChannel()) +
        "&ad_position=" + UrlEncoder.encode(AppConfig.getInstance().getAdPosition()) +
        "&plat=renralix";
    // package_name is added only when non-empty; the assignment inside the condition keeps the
    // value for the append.
    if (!TextUtils.isEmpty(pkg = AppInfo.getPackageName()))
      base += "&package_name=" + UrlEncoder.encode(pkg);
     // open_id is appended only when UrlEncoder.isNotEmpty accepts it; the getter is read again
     // for the encoded value.
     if (UrlEncoder.isNotEmpty(DeviceManager.getOpenId())) {
     base += "&open_id=" + UrlEncoder.encode(DeviceManager.getOpenId());
     }
    // Only a positive user id is sent. With id 0 the string ends at the open_id or package part;
    // with id 57 it gains "&user_id=57".
    if (DeviceManager.getUserId() > 0) {
      base += "&user_id=" + DeviceManager.getUserId();
    }
    return base;
  }

  /**
   * Sends app_id, did and channel again as explicit params on top of the common string. Here
   * channel comes from getChannel while the common string uses getSdkChannel, so the two values
   * may differ.
   */
  public static void bindCode(String numbers , ResponseCallback b){
      newApiRequest("/code/bind")
          .addParam("mobile", numbers)
            .addParam("app_id", AppConfig.getInstance().getAppId())
            .addParam("did", DeviceId.get())
            .addParam("plat", DeviceManager.getPlat())
            .addParam("channel", AppConfig.getInstance().getChannel())
          .setCallback(new ResponseCallback() {
              @Override
              public void onFail(int code, String message) {
                dispatchFailure(code, message, b);
              }

              @Override
              public void onSuccess(String result) {
                dispatchSuccess(result, b);
              }
          })
          .execute();
  }

    /**
     * Same fields as bindCode plus source_channel. ForwardCallback gives the same delivery as the
     * anonymous callbacks used elsewhere.
     */
    public static void sendSmsCode(String mobile, ResponseCallback b) {
        newApiRequest("/code/send")
                .addParam("mobile", mobile)
                .addParam("app_id", AppConfig.getInstance().getAppId())
                .addParam("did", DeviceId.get())
                .addParam("plat", DeviceManager.getPlat())
                .addParam("channel", AppConfig.getInstance().getChannel())
                .addOptionalParam("source_channel", AppConfig.getInstance().getSourceChannel())
                .setCallback(new ForwardCallback(b))
                .execute();
    }

    /**
     * Adapter that forwards both outcomes to the wrapped callback through the dispatch helpers. A
     * null wrapped callback means nothing is delivered.
     */
    static class ForwardCallback implements ResponseCallback {

        ResponseCallback callback;

        ForwardCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String result) {
            dispatchSuccess(result, callback);
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            dispatchFailure(errorCode, errorMsg, callback);
        }
    }

  /**
   * The userId argument is sent under the "token" key.
   */
  public static void bindMobile(String userId, String mobile, String code, ResponseCallback b) {
    newApiRequest("/bind/mobile")
        .addParam("token", userId)
        .addParam("mobile", mobile)
        .addOptionalParam("code", code)
        .addParam("app_id", AppConfig.getInstance().getAppId())
        .addParam("did", DeviceId.get())
        .addParam("plat", DeviceManager.getPlat())
        .addParam("channel", AppConfig.getInstance().getChannel())
        .setCallback(new ResponseCallback() {
            @Override
            public void onFail(int code, String message) {
                dispatchFailure(code, message, b);
            }

            @Override
            public void onSuccess(String result) {
                dispatchSuccess(result, b);
            }
        })
        .execute();
  }

  /**
   * validatePassword is sent as "reactivate", and is_close_register comes from AppConfig.
   */
  public static void mobileLogin(String mobile, String code, boolean validatePassword, ResponseCallback callback) {
    newApiRequest("/lvmeng/mobile/login")
        .addParam("mobile", mobile)
        .addOptionalParam("code", code)
        .addParam("reactivate", validatePassword)
        .addParam("app_id", AppConfig.getInstance().getAppId())
        .addParam("did", DeviceId.get())
        .addParam("plat", DeviceManager.getPlat())
        .addParam("channel", AppConfig.getInstance().getChannel())
        .addOptionalParam("source_channel", AppConfig.getInstance().getSourceChannel())
        .addParam("is_close_register",AppConfig.getInstance().isClosedRegister())
        .setCallback(new ResponseCallback() {
            @Override
            public void onFail(int code, String message) {
                dispatchFailure(code, message, callback);
            }

            @Override
            public void onSuccess(String result) {
                // The steps run in order: save the raw body, restore real-name state, parse and
                // set the current user, record a recent account, then notify. The caller therefore
                // sees SDK state already updated.
                PrefsStore.putString("user_info", result);
                RealNameUtils.restoreRealNameState();
                UserInfo ui = SdkUtils.parseUserInfo(result);
                ui.setLoginType("Phone");
                GameSDKImpl.get().setUserInfo(ui);
                // The recent-account entry uses the mobile number as typed as its account name.
                // Its token, id and name are copied from the parsed user, with login type "Phone".
                AccountRecord last = new AccountRecord();
                last.setAccount(mobile);
                last.setToken(ui.getToken());
                last.setUserId(ui.getUserId());
                last.setLoginType("Phone");
                last.setUserName(ui.getUserName());
                PrefsStore.addRecent(last);
                dispatchSuccess(result, callback);
            }
        }).execute();
  }

    /**
     * Like mobileLogin but sets no login type and adds no recent-account record.
     */
    public static void rapidAuthLogin(String carrier, String rapidAppId, String token, boolean validatePassword, ResponseCallback callback) {
        newApiRequest("/lvmeng/login/rapidAuth")
                .addOptionalParam("carrier", carrier)
                .addParam("rapid_app_id", rapidAppId)
                .addParam("token", token)
                .addParam("reactivate", validatePassword)
                .addParam("is_close_register",AppConfig.getInstance().isClosedRegister())
                .setCallback(new ResponseCallback() {
                    @Override
                    public void onFail(int code, String message) {
                        dispatchFailure(code, message, callback);
                    }

                    @Override
                    public void onSuccess(String result) {
                        PrefsStore.putString("user_info", result);
                        RealNameUtils.restoreRealNameState();
                        UserInfo ui = SdkUtils.parseUserInfo(result);
                        GameSDKImpl.get().setUserInfo(ui);
                        AccountApi.dispatchSuccess(result, callback);
                    }
                })
                .execute();
    }

    /**
     * Forwards the response unchanged; nothing is stored.
     */
    public static void validateLogin(String token, ResponseCallback cb) {
        newApiRequest("/lvmeng/login/validate")
                .addParam("token", token)
                .setCallback(new AccountApi.ForwardCallback(cb))
                .execute();
    }


  /**
   * Sends only the common parameters. The body is stored but not parsed into a current user.
   */
  public static void visitorLogin(ResponseCallback callback) {
    newApiRequest("/login/visitor")
        .setCallback(new ResponseCallback() {
            @Override
            public void onFail(int code, String message) {
                dispatchFailure(code, message, callback);
            }

            @Override
            public void onSuccess(String result) {
                PrefsStore.putString("user_info", result);
                dispatchSuccess(result, callback);
            }
        }).execute();
  }

  /**
   * Sets login type "Password" on the parsed user. It skips the real-name restore and the
   * recent-account record that mobileLogin does.
   */
  public static void passwordLogin(String userName, String password, ResponseCallback callback) {
    newApiRequest("/login")
        .addOptionalParam("username", userName)
        .addOptionalParam("password", password)
        .addParam("app_id", AppConfig.getInstance().getAppId())
        .addParam("did", DeviceId.get())
        .addParam("plat", DeviceManager.getPlat())
        .addParam("channel", AppConfig.getInstance().getChannel())
        .setCallback(new ResponseCallback() {
            @Override
            public void onFail(int code, String message) {
                dispatchFailure(code, message, callback);
            }

            @Override
            public void onSuccess(String result) {
                PrefsStore.putString("user_info", result);
                UserInfo ui = SdkUtils.parseUserInfo(result);
                ui.setLoginType("Password");
                GameSDKImpl.get().setUserInfo(ui);
                dispatchSuccess(result, callback);
            }
        }).execute();
  }


  /**
   * Sends grant_type to the SDK's own login endpoint as well as the WeChat token.
   */
  public static void weixinLogin(String token, String openId, ResponseCallback callback) {
    newApiRequest("/login/weixin")
        .addOptionalParam("access_token", token)
        .addOptionalParam("open_id", openId)
        .addParam("grant_type", "authorization_code")
        .setCallback(new ResponseCallback() {
                @Override
                public void onFail(int code, String message) {
                    dispatchFailure(code, message, callback);
                }

                @Override
                public void onSuccess(String result) {
                    PrefsStore.putString("user_info", result);
                    dispatchSuccess(result, callback);
                }
        }).execute();
  }

  /**
   * The token is read from the current user at call time, so a current user must be set before
   * this is called.
   */
  public static void getPlayLog(ResponseCallback callback) {
    newApiRequest("/user/playLog/get")
        .addParam("token", com.renralix.gamesdk.GameSDKImpl.get().getCurrentUser().getToken())
        .addParam("app_id", AppConfig.getInstance().getAppId())
        .addParam("version", AppInfo.getVersionCode())
        .addParam("channel", AppConfig.getInstance().getChannel())
        .setCallback(new AccountApi.ForwardCallback(callback))
        .execute();
  }

  /**
   * Same current-user precondition as getPlayLog.
   */
  public static void addPlayLog(ResponseCallback callback) {
    newApiRequest("/user/playLog/add")
        .addParam("token", com.renralix.gamesdk.GameSDKImpl.get().getCurrentUser().getToken())
        .addParam("app_id", AppConfig.getInstance().getAppId())
        .addParam("did", DeviceId.get())
        .setCallback(new AccountApi.ForwardCallback(callback))
        .execute();
  }

  public static void realNameAuth(String token, String name, String idCard, int type, ResponseCallback callback) {
    newApiRequest("/user/realauth")
        .addParam("token", token)
        .addOptionalParam("realname", name)
        .addParam("idcard", idCard)
        .addParam("card_type", "1")
        .addParam("app_id", AppConfig.getInstance().getAppId())
        .addParam("did", DeviceId.get())
        .addParam("plat", DeviceManager.getPlat())
        .addParam("channel", AppConfig.getInstance().getChannel())
        .setCallback(new ResponseCallback() {
            @Override
            public void onFail(int code, String message) {
                dispatchFailure(code, message, callback);
            }

            @Override
            public void onSuccess(String result) {
                // The body is passed to RealNameUtils before the caller is notified.
                RealNameUtils.saveRealNameResult(result);
                dispatchSuccess(result, callback);
            }
        }).execute();
  }

  /**
   * The callback is wrapped in HttpClient.JsonCallback instead of the dispatch helpers, so its
   * delivery follows that class.
   */
  public static void listThirdPartyBindings(int userId, String token, ResponseCallback callback) {
      newApiRequest("/lvmeng/third/bind/list")
              .addParam("user_id", userId)
              .addOptionalParam("token", token)
              .setCallback(new HttpClient.JsonCallback(callback))
              .execute();
  }
  public static void doNothing() {
  }

  /**
   * Package-private entry used by ForwardCallback and the anonymous callbacks; it delegates to
   * postFailure.
   */
  static void dispatchFailure(int code, String message, ResponseCallback callback) {
    postFailure(code, message, callback);
  }

  static void dispatchSuccess(String result, ResponseCallback callback) {
    postSuccess(result, callback);
  }

  /**
   * Maps codes 4001 to 4005 to string resources, e.g. 4004 gives the net_timeout string. Any other
   * code returns -1, so callers must check for -1 before using the result as a resource id.
   */
  public static int errorCodeToResId(int code) {
    switch (code) {
      case 4001:
        return StringRes.renralix_game_sdk_net_net_error;
      case 4002:
        return StringRes.renralix_game_sdk_net_net_conn;
      case 4003:
        return StringRes.renralix_game_sdk_data_parser_error;
      case 4004:
        return StringRes.renralix_game_sdk_net_timeout;
      case 4005:
        return StringRes.renralix_game_sdk_net_url_invalid;
    }
    return -1;
  }
}
