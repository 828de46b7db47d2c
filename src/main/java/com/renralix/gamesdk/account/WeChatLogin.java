/*
 * Signs a player in with WeChat OAuth. init reads the app id from AppConfig and builds wxApi.
 * login checks that WeChat is installed, registers the app, and tries the token JSON saved in
 * prefs under wx_login_info before falling back to a fresh auth request with a random state. A
 * returned code is exchanged for a token, that JSON is saved, and access_token plus openid go to
 * the SDK server to get the UserInfo. Every async step reports to the single loginCallback field.
 */
package com.renralix.gamesdk.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.res2.Callback;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;
import http.ResponseCallback;
import log.Logger;
import model.UserInfo;
import app.account.AppConfig;
import app.account.SdkManager;
import app.cps.AppInfo;
import app.cps.JsonHelper;

import java.security.SecureRandom;

/**
 * WeChat account provider. init must succeed before login, because login uses the wxApi created
 * there. Login reuses a stored refresh_token when there is one and otherwise sends a new auth
 * request; the app's reply arrives through loginResponse.
 */
public class WeChatLogin implements AccountProvider {
    /**
     * Trimmed WeChat app id set by init; it stays empty until init succeeds and is reused for
     * registerApp and every token call.
     */
    private String appId = "";
    /**
     * Callback of the most recent login; every async step and loginResponse report to it, so a
     * second login before the first ends takes over the outcome.
     */
    private Callback<UserInfo> loginCallback;
    /**
     * Created in init, so it is null until init succeeds.
     */
    private IWXAPI wxApi;

    /**
     * Static, so one value is shared by every instance; it holds the state of the last auth
     * request, and handleAuthCode drops replies whose state differs.
     */
    private static String authState = "";

    @Override
    public void logout(Activity activity, Callback<Void> callback) {
        callback.onSuccess(null);
    }

    @Override
    public void login(final Activity activity, Callback<UserInfo> callback) {
        // Stored first because registerWxReceiver reports a missing WeChat app through this field.
        this.loginCallback = callback;
        if (!registerWxReceiver(activity)) {
            return;
        }
        //优先判断是否刷新access_token
        tryRefreshLogin();
    }

    @Override
    public void init(final Activity activity, Callback<Void> statusCallback) {
        // Both init failures use code -1; the messages say WeChat login is turned off and that the
        // app id is empty.
        if (!AppConfig.getInstance().isWxLogin()) {
            statusCallback.onFailure(-1, "微信登录未开启");
            return;
        }
        appId = AppConfig.getInstance().wxAppId;
        // A null id becomes empty and whitespace is trimmed, so a blank id fails the check below.
        appId = appId == null ? "" : appId.trim();
        if (appId.isEmpty()) {
            statusCallback.onFailure(-1, "微信登录AppId为空");
            return;
        }
        wxApi = WXAPIFactory.createWXAPI(activity, appId, true);
        statusCallback.onSuccess(null);
    }

    /**
     * Returns false, after failing the login, when WeChat is not installed.
     */
    private boolean registerWxReceiver(final Activity activity) {
        if (!wxApi.isWXAppInstalled()) {
            loginCallback.onFailure(-1, "微信没有安装");
            return false;
        }
        // Registers again on each login, and the receiver below registers once more whenever
        // WeChat broadcasts its refresh action.
        wxApi.registerApp(appId);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(appId);
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        if (Build.VERSION.SDK_INT >= 26) {
            activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, intentFilter);
        }
        return true;
    }

    //已经登录后，优先判断刷新一下access_token
    private void tryRefreshLogin() {
        // Token JSON from an earlier exchange or refresh; the empty default means no saved login,
        // which goes straight to a new auth request.
        String token = PrefsStore.getString("wx_login_info", "");
        if (token.isEmpty()) {
            sendAuthRequest();
            return;
        }
        final JsonHelper jsonObject = new JsonHelper(token);
        if (jsonObject.hasKey("refresh_token")) {
            String refreshToken = jsonObject.getString("refresh_token");
            AccountApi.refreshWeixinToken(appId, refreshToken, new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    //刷新成功
                    PrefsStore.putString("wx_login_info", data);
                    // The refresh reply is already saved at this point even if it lacks openid;
                    // without openid the flow falls back to a new auth request.
                    JsonHelper jsonObject = new JsonHelper(data);
                    if (jsonObject.hasKey(("openid"))) {
                        fetchUserInfo(jsonObject);
                    } else {
                        sendAuthRequest();
                    }
                }

                // Any refresh failure falls back to full authorization without reporting an error
                // to the caller.
                @Override
                public void onFail(int errorCode, String errorMessage) {
                    //刷新失败
                    sendAuthRequest();
                }
            });
        } else {
            //没有refresh_token，重新授权
            sendAuthRequest();
        }
    }

    private void sendAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the current millis plus a random value from 0 to 999998, written as decimal
        // text; for example, 1000 ms plus 42 gives "1042". It is kept statically so handleAuthCode
        // can match the reply.
        authState = String.valueOf(System.currentTimeMillis() + (new SecureRandom()).nextInt(999999));
        req.state = authState;
        // Only sends the request; the result comes back later through loginResponse.
        wxApi.sendReq(req);
    }

    /**
     * Casts before reading errCode, so it must be given a SendAuth reply. Every failure uses code
     * -1: -5 reports that login is not supported, 0 goes on to the code exchange, and -4, -2 and
     * any other code report that login was canceled.
     */
    void loginResponse(BaseResp baseResp) {
        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
        Logger.error("WxAccount", "onResp:   " + baseResp + " " + baseResp.errCode + "  " + baseResp.errStr + "  " + baseResp.transaction);
        switch (baseResp.errCode) {
            case -5:
                loginCallback.onFailure(-1, "不支持登录");
                break;
            case -4:
                loginCallback.onFailure(-1, "已取消登录");
                break;
            case -2:
                loginCallback.onFailure(-1, "已取消登录");
                break;
            case 0:
                handleAuthCode(resp);
                break;
            default:
                loginCallback.onFailure(-1, "已取消登录");
                break;
        }
    }

    private void handleAuthCode(SendAuth.Resp resp) {
        //wechat登录授权完成，获取到code，要进一步去换取access_token
        String state = resp.state;
        // A reply whose state differs from the last request is ignored, and loginCallback is never
        // called for it.
        if (getState().equals(state)) {
            String code = resp.code;
            // The app secret is read from the metadata entry WX_SECRET through the SDK's app
            // context.
            String secret = AppInfo.getMetaDataString(SdkManager.getInstance().getModuleManager().getAppContext(), "WX_SECRET");
            AccountApi.getWeixinAccessToken(appId, secret, code, new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    //获取到access_token
                    PrefsStore.putString("wx_login_info", data);
                    // Saved before inspection, so an error reply also overwrites the stored token
                    // JSON.
                    final JsonHelper jsonObject = new JsonHelper(data);
                    // An openid leads to the server login; otherwise WeChat's errcode and errmsg
                    // are passed through, with -1 when errcode is not an int, and a reply with
                    // neither fails with -1.
                    if (jsonObject.hasKey("openid")) {
                        //拿到openId,可据此判断用户是否已经授权过
                        fetchUserInfo(jsonObject);
                    } else if (jsonObject.hasKey("errcode")) {
                        int code = jsonObject.getInt("errcode", -1);
                        String errMsg = jsonObject.getString("errmsg");
                        loginCallback.onFailure(code, errMsg);
                    } else {
                        loginCallback.onFailure(-1, "登录失败");
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    loginCallback.onFailure(errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Sends access_token and openid from the token JSON to the SDK server, which answers with the
     * player's UserInfo.
     */
    private void fetchUserInfo(JsonHelper jsonObject) {
        //用得到的access_token、openid来获取用户信息
        AccountApi.weixinLogin(jsonObject.getString("access_token"), jsonObject.getString("openid"), new ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                UserInfo userInfo = SdkUtils.parseUserInfo(data);
                // The user is stored with the SDK before the login type is set; the type is also
                // written to prefs under login_type.
                GameSDKImpl.get().setUserInfo(userInfo);
                userInfo.setLoginType("WeiXin");
                PrefsStore.putString("login_type", "WeiXin");
                loginCallback.onSuccess(userInfo);
                // The game window is torn down only after the caller has received the user.
                GameSDKImpl.get().getGameWindowManager().destroy();
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                loginCallback.onFailure(errorCode, errorMessage);
            }
        });
    }

    /**
     * Returns the state of the last auth request, or an empty string before any request.
     */
    public static String getState() {
        return authState;
    }
}
