/*
 * Logs in through the Tencent QQ SDK and exchanges the resulting openid and access token with the
 * server for a UserInfo. init creates the Tencent instance that login and logout use, so both
 * expect a successful init first. login reuses a saved QQ session when it is still valid and
 * otherwise opens the QQ login UI. That UI's result comes back through an activity-result listener
 * into uiListener, which ends in loginCallback except on warnings.
 */
package com.renralix.gamesdk.account;

import android.app.Activity;
import android.content.Intent;

import com.tencent.open.log.Tracer;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;

import app.res2.Callback;

import http.ResponseCallback;

import log.Logger;

import model.UserInfo;

import org.json.JSONObject;

import app.account.AppConfig;
import app.account.BackKeyListener;
import app.account.SdkManager;


public class QqAccount implements AccountProvider {

    private Tencent qqSdk;
    /**
     * Set by login and read by uiListener and loginWithQqToken, so a newer login sends any
     * outstanding result to the newer callback.
     */
    private Callback<UserInfo> loginCallback;

    /**
     * Caches the whole token JSON under "qq_login_info", then logs in on the server with the
     * access token and openid, each defaulting to an empty string. On success, the user is set in
     * the SDK, marked and stored as a QQ login, handed to the callback, and the game window is
     * destroyed. Server failures pass through unchanged.
     */
    private void loginWithQqToken(final JSONObject token) {
        PrefsStore.putString("qq_login_info", token.toString());
        String openid = token.optString("openid", "");
        String access_token = token.optString("access_token", "");

        AccountApi.qqLogin(access_token, openid, new ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                UserInfo peerInfo = SdkUtils.parseUserInfo(data);
                GameSDKImpl.get().setUserInfo(peerInfo);
                peerInfo.setLoginType("QQ");
                PrefsStore.putString("login_type", "QQ");
                loginCallback.onSuccess(peerInfo);
                GameSDKImpl.get().getGameWindowManager().destroy();
            }
            @Override
            public void onFail(int code, String error) {
                loginCallback.onFailure(code, error);
            }
        });
    }

    private final IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // The response carries the access token, so only its type is logged
            Logger.error("QQAccount", "onComplete: " + (response == null ? "null" : response.getClass().getSimpleName()));
            if (response instanceof JSONObject) {
                loginWithQqToken((JSONObject) response);
            } else {
                loginCallback.onFailure(-1, "登录失败 " + (response == null ? "null" : response.getClass().getSimpleName()));
            }
        }

        // Errors and cancels fail with code -1, while warnings are only logged and leave the login
        // pending.
        @Override
        public void onError(UiError e) {
            loginCallback.onFailure(-1, "登录失败" + e.toString());
            Logger.info("QQAccount", "onError: " + e);
        }

        @Override
        public void onWarning(int warningCode) {
            Logger.info("QQAccount", "onWarning: " + warningCode);
        }

        @Override
        public void onCancel() {
            Logger.info("QQAccount", "onCancel: ");
            loginCallback.onFailure(-1, "已取消登录");
        }
    };

    @Override
    public void logout(Activity activity, Callback<Void> callback) {
        qqSdk.logout(activity);
        callback.onSuccess(null);
    }

    @Override
    public void login(Activity activity, Callback<UserInfo> callback) {
        loginCallback = callback;
        String appid = AppConfig.getInstance().qqAppId;
        JSONObject params = qqSdk.loadSession(appid);
        // 恢复本地缓存的 QQ 会话
        if (params != null && params.length() > 0) {
            qqSdk.setOpenId(params.optString("openid"));
            qqSdk.setAccessToken(params.optString("access_token"), params.optInt("expires_in", -1) + "");
        }
        // With a valid session, the server login runs straight away without showing any QQ UI.
        if (params != null && qqSdk.isSessionValid()) {
            loginWithQqToken(params);
        } else {
            // The listener forwards only results with request code 11101 to uiListener and removes
            // itself after the first such result, so each UI login registers a new listener.
            SdkManager.getInstance().registerListener(new BackKeyListener() {
                @Override
                public void onActivityResult(Activity activity,
                                                     int requestCode, int resultCode, Intent intent) {
                    super.onActivityResult(activity, requestCode, resultCode, intent);
                    if (requestCode == 11101) {
                        Tencent.onActivityResultData(requestCode, resultCode, intent, uiListener);
                        SdkManager.getInstance().unregisterListener(this);
                    }
                }
            });
            int start = qqSdk.login(activity, "all", uiListener);
            Logger.info("QQAccount", "login stated: " + start);
        }
    }

    @Override
    public void init(Activity activity, Callback<Void> callback) {
        // Fails with code -1 when QQ login is off or the trimmed app id is empty; otherwise the
        // Tencent instance is built from the application context.
        if (!AppConfig.getInstance().isQqLogin()) {
            callback.onFailure(-1, "QQ登录未开启");
            return;
        }
        Tencent.setIsPermissionGranted(true);
        String appId = AppConfig.getInstance().qqAppId;
        appId = (appId == null? "" : appId.trim());
        if (appId.isEmpty()) {
            callback.onFailure(-1, "QQ登录AppId为空");
            return;
        }else {
            qqSdk = Tencent.createInstance(appId, activity.getApplicationContext());
            callback.onSuccess(null);
            // The custom logger is installed only after success has been reported. It forwards SDK
            // traces and throwables to the SDK log.
            Tencent.setCustomLogger(new Tracer() {
                @Override
                protected void
                doTrace(int cid, Thread t, long ts, String tag, String msg, Throwable tr) {
                    Logger.info("QQAccount", "doTrace: " + tag + "  " + msg);
                    if (tr != null) Logger.logUnhandled(tr);
                }
            });
        }
    }
}
