/*
 * Bridges a Cocos game script and a native account, payment, analytics and sharing SDK inside one
 * Android activity. Script commands arrive through JsbBridge as a name and a JSON string, and
 * dispatchEvent maps each name to a method. Most of those methods pack their arguments into a
 * Message, so handleMessage makes the SDK call on the main thread. SDK results come back through
 * the inner callback objects, which build JSON and send it to the script with callCocosFunc.
 * Nothing reaches the script until setGameObjectName has set gameObjectName, so an init result
 * that arrives earlier is held in initState and initMessage and replayed at that point. onCreate
 * runs doInit before registerEvent, so every listener is in place before a script command can
 * arrive.
 */
package com.mibelix.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.welnevia.BambooAnalytics;
import com.welnevia.BambooCore;
import com.welnevia.WelneVia;
import com.cocos.game.AppActivity;
import com.cocos.lib.JsbBridge;

import app.account.AppConfig;
import app.account.SdkManager;
import app.account.ShareContent;
import callback.Callback;
import callback.NotificationCallback;
import app.cps.JsonHelper;
import app.cps.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import log.Logger;

import model.OrderInfo;
import model.PayResponse;
import model.RoleInfo;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lint's NewApi check is off for the whole class. Implementing Handler.Callback lets the handler
 * field route every queued Message into handleMessage below.
 */
@SuppressLint("NewApi")
public abstract class BambooCocosProxyActivity extends AppActivity implements Handler.Callback {

    /**
     * Each concrete subclass supplies this id; it is the only abstract member in the class.
     */
    public abstract String getAppId();
    /**
     * Receives the SDK init result. If the script has already named its game object, the result
     * goes straight out; otherwise it is parked in initState and initMessage until
     * setCocosGameObjectName replays it.
     */
    private class InitCallback implements callback.ConfigProvider {
        @Override
        public void onFail(String code, String msg) {//初始化失败
            // This is the same emptiness test that callCocosFunc uses, so when this branch is
            // taken the call below is not dropped. On failure only the code is sent, as a raw
            // string, while the replay path wraps the stored code in a JSON object under msg.
            if (!TextUtils.isEmpty(BambooCocosProxyActivity.this.gameObjectName)) {
                callCocosFunc("onInitFailed", code);
            } else {
                // initState -1 marks a failure that still has to be reported, and initMessage
                // keeps the code for the replay.
                initMessage = code;
                initState = -1;
            }
        }

        @Override
        public void onSuccess() {//初始化成功
            if (!TextUtils.isEmpty(BambooCocosProxyActivity.this.gameObjectName)) {
                callCocosFunc("onInitSuccess", "");
            } else {
                // initState 1 marks a success that still has to be reported.
                initState = 1;
            }
        }

    }

    /**
     * Turns a login result into one of three script calls: onLoginSuccess with a JSON object,
     * onLoginFailed with the message text, or onLoginCancel with an empty string.
     */
    private class LoginCallback implements callback.LoginCallback {

        @Override
        public void onSuccess(UserInfo userInfo) {
            Logger.debugWithTag("bamboococos", "cocos  login onSuccess  is_guest " + userInfo.isGuest());
            // Nullable text fields go through emptyIfNull, so the script sees an empty string
            // rather than a missing value. uid and account_type are passed exactly as returned.
            JsonHelper param = new JsonHelper();
            param.putString("userName", emptyIfNull(userInfo.getUserName()));
            param.putString("token", emptyIfNull(userInfo.getToken()));
            param.putString("open_id", emptyIfNull(userInfo.getOpenId()));
            param.putString("channel_user_id", emptyIfNull(userInfo.getChannelUserId()));
            param.putString("uid", userInfo.getUid());
            param.putBoolean("is_guest", userInfo.isGuest());
            param.putInt("age", userInfo.getAge());
            param.putString("msg", "success");
            param.putString("account_type", userInfo.getAccountType());
            // is_white is read from the user held by the BambooCore singleton, not from the
            // userInfo argument.
            param.putBoolean("is_white", BambooCore.getInstance().userInfo.isWhite());

            callCocosFunc("onLoginSuccess", param.toString());

        }

        @Override
        public void onFail(int code, String msg) {
            Logger.debugWithTag("bamboococos", "onLoginFailed:" + msg);
            // Only the message text reaches the script; the numeric code is dropped.
            callCocosFunc("onLoginFailed", msg);

        }

        @Override
        public void onCancel() {
            Logger.debugWithTag("bamboococos", "onLoginCancel");
            callCocosFunc("onLoginCancel", "");
        }
    }

    /**
     * Logout success sends the literal success, and failure sends only the SDK's code string; the
     * msg text is not forwarded.
     */
    private class LogoutCallback implements callback.LogoutCallback {

        @Override
        public void onSuccess() {
            Logger.debugWithTag("bamboococos", "onLogoutSuccess");
            callCocosFunc("onLogoutSuccess", "success");
        }

        @Override
        public void onFail(String code, String msg) {
            Logger.debugWithTag("bamboococos", "onLogoutFailed:" + code);
            callCocosFunc("onLogoutFailed", code);

        }
    }

    /**
     * All three pay outcomes send a JSON object with the same four keys: orderId, cpOrderId, extra
     * and message. Each then calls applyOrientation, so the screen orientation is checked again
     * after the payment flow.
     */
    private class PayCallback implements listener.PayCallback {

        @Override
        public void onSuccess(String orderId, String cpOrderId, String extra) {
            JsonHelper param = new JsonHelper();
            param.putString("orderId", orderId);
            param.putString("cpOrderId", cpOrderId);
            param.putString("extra", extra);
            param.putString("message", "");
            Logger.debugWithTag("cocos.support", "onPaySuccess:" + param);
            callCocosFunc("onPaySuccess", param.toString());

            applyOrientation();
        }

        @Override
        public void onCancel(String extra) {
            // On cancel and on failure there is no order id. The callback's extra argument goes
            // under cpOrderId, and the extra key stays empty. Example: onCancel("cp-42") sends
            // orderId "", cpOrderId "cp-42", extra "" and message "".
            JsonHelper param = new JsonHelper();
            param.putString("orderId", "");
            param.putString("cpOrderId", extra);
            param.putString("extra", "");
            param.putString("message", "");
            Logger.debugWithTag("cocos.support", "onPayCancel:" + param);
            callCocosFunc("onPayCancel", param.toString());

            applyOrientation();
        }

        @Override
        public void onFail(String extra, String error, String detail) {
            JsonHelper param = new JsonHelper();
            param.putString("orderId", "");
            param.putString("cpOrderId", extra);
            param.putString("extra", "");
            // Only the error text goes into message; the detail argument is not forwarded.
            param.putString("message", error);
            Logger.debugWithTag("cocos.support", "onPayFailed:" + param);
            callCocosFunc("onPayFailed", param.toString());

            applyOrientation();
        }
    }

    private class ExitCallback implements callback.ExitCallback {

        @Override
        public void onSuccess() {
            callCocosFunc("onExitSuccess", "success");
        }

        @Override
        public void onFail(int code, String msg) {
            // Exit failure always sends the literal exit, whatever code and message the SDK
            // passed.
            callCocosFunc("onExitFailed", "exit");
        }
    }

    /**
     * Besides being registered with the SDK, this callback is called directly from onKeyDown on
     * every back key press.
     */
    private class BackDownCallback implements callback.BackDownCallback {
        @Override
        public void onSuccess() {
            callCocosFunc("onBackDownSuccess", "");
        }
    }

    private class SwitchAccountCallback implements callback.SwitchCallback {

        @Override
        public void onSuccess(UserInfo userInfo) {
            Logger.debugWithTag("bamboococos", "切换账号成功");
            JsonHelper param = new JsonHelper();
            param.putString("userName", emptyIfNull(userInfo.getUserName()));
            param.putString("userId", userInfo.getUid());
            param.putString("userToken", emptyIfNull(userInfo.getToken()));
            param.putString("uid", userInfo.getUid());
            param.putString("open_id", emptyIfNull(userInfo.getOpenId()));
            param.putBoolean("is_guest", userInfo.isGuest());
            param.putString("channel_user_id", emptyIfNull(userInfo.getChannelUserId()));
            param.putString("token", userInfo.getToken());
            param.putInt("age", userInfo.getAge());
            param.putString("msg", "success");
            param.putBoolean("is_white", BambooCore.getInstance().userInfo.isWhite());

            callCocosFunc("onSwitchAccountSuccess", param.toString());
        }

        @Override
        public void onFail(int code, String msg) {
            // Unlike login failure, a switch failure sends both code and msg, wrapped in a JSON
            // object.
            JsonHelper param = new JsonHelper();
            param.putInt("code", code);
            param.putString("msg", msg);
            callCocosFunc("onSwitchAccountFailed", param.toString());
        }

        @Override
        public void onCancel() {
            callCocosFunc("onSwitchAccountCancel", "");
        }
    }

    private class OpenPageCallback implements callback.OpenPageCallback {

        @Override
        public void onSuccess() {
            callCocosFunc("onOpenPageSuccess", "success");
        }

        @Override
        public void onFail(String code, String error) {
            // Success sends the literal success, and failure sends only the code, not the error
            // text.
            callCocosFunc("onOpenPageFailed", code);
        }
    }

    /**
     * The upgraded user and the payResponse are not forwarded. The script only learns of success,
     * or gets the failure message.
     */
    private class GuestUpgradeCallback implements callback.AccountBindCallback {
        @Override
        public void onSuccess(UserInfo userInfo, PayResponse payResponse) {
            callCocosFunc("onGuestUpgradeSuccess", "success");
        }

        @Override
        public void onFail(int code, String msg) {
            Logger.debugWithTag("bamboococos", "onGuestUpgradeFailed:" + msg);
            callCocosFunc("onGuestUpgradeFailed", msg);
        }
    }

    /**
     * A null JSON string counts as failure. Each invocation therefore produces either
     * onSkuQuerySuccess with the raw string or onSkuQueryFailed with an empty string.
     */
    private class SkuQueryCallback implements callback.Callback<String> {
        @Override
        public void onFail(int code, String msg) {
            callCocosFunc("onSkuQueryFailed", "");
        }

        @Override
        public void onSuccess(String jsonStr) {
            if (jsonStr == null) {
                callCocosFunc("onSkuQueryFailed", "");
            } else {
                callCocosFunc("onSkuQuerySuccess", jsonStr);
            }
        }
    }

    private class NotchCallback implements callback.NotchCallback {

        @Override
        public void onSuccess(boolean has_notch, int top, int bottom, int left, int right) {
            // The four inset values are forwarded as given. Example: a notch with top 80 and the
            // other sides 0 sends has_notch true, top 80, bottom 0, left 0 and right 0.
            JsonHelper param = new JsonHelper();
            param.putBoolean("has_notch", has_notch);
            param.putInt("top", top);
            param.putInt("bottom", bottom);
            param.putInt("left", left);
            param.putInt("right", right);
            callCocosFunc("onNotchSuccess", param.toString());
        }

        @Override
        public void onFail(String jsonObj, String err) {
            // The jsonObj argument is forwarded, and err is dropped.
            callCocosFunc("onNotchFailed", jsonObj);
        }
    }

    /**
     * Both outcomes wrap the module name and the text as mod_name and msg, so each reply names the
     * module it concerns.
     */
    private class ExtendCallback implements callback.EventSink {

        @Override
        public void onSuccess(String modName, String msg) {
            JsonHelper param = new JsonHelper();
            param.putString("mod_name", modName);
            param.putString("msg", msg);
            Logger.debugWithTag("extend", param.toString());
            callCocosFunc("onExtendNativeSuccess", param.toString());
        }

        @Override
        public void onFail(String modName, String err) {
            JsonHelper param = new JsonHelper();
            param.putString("mod_name", modName);
            param.putString("msg", err);
            callCocosFunc("onExtendNativeFailed", param.toString());
        }
    }

    /**
     * Registered through setOrderListener. Only the value, or the error text, is forwarded; the
     * key argument is not sent to the script.
     */
    private class StorageCallback implements callback.StorageCallback {

        @Override
        public void onSuccess(String key, String value) {
            Logger.debugWithTag("storage", value);
            callCocosFunc("onStorageNativeSuccess", value);
        }

        @Override
        public void onFail(String key, String err) {
            callCocosFunc("onStorageNativeFailed", err);
        }
    }

    /**
     * This class is package-private. A fresh instance is created for each share call, rather than
     * one being held in a field like the other callbacks.
     */
    class ShareCallback implements app.account.ShareCallback {

        @Override
        public void onCancel() {
            callCocosFunc("onSharedCancel", "");
        }

        @Override
        public void onFail(int code, String msg) {
            JsonHelper param = new JsonHelper();
            param.putInt("code", code);
            param.putString("msg", msg);
            callCocosFunc("onSharedNativeFail", param.toString());
        }

        @Override
        public void onSuccess() {
            callCocosFunc("onSharedSuccess", "");
        }
    }

    private static final String MODULE_TAG = "cocos.support";

    /**
     * These are what codes for handleMessage. Each value must stay distinct, because the switch
     * there selects on them.
     */
    private static final int MSG_ENABLE_FLOATBALL = 100;
    private static final int MSG_DOLOGIN = 101;
    private static final int MSG_DOLOGOUT = 102;
    private static final int MSG_DOPAY = 103;
    private static final int MSG_DOEXIT = 104;
    private static final int MSG_DOSUBMITROLE = 105;
    private static final int MSG_OPEN_PAGE = 106;
    private static final int MSG_OPEN_USER_CENTER = 110;
    private static final int MSG_CUSTOM_SERVER = 111;
    private static final int MSG_BAMBOO_TA_PUBLIC_PROPERTIES = 114;
    private static final int MSG_SDK_TA_BUSINESS_EVENT = 115;
    private static final int MSG_OPEN_DOWNLOAD_PAGE = 116;
    private static final int MSG_RESTART_GAME = 117;
    private static final int MSG_GUEST_UPGRADE = 118;
    private static final int MSG_BAMBOO_SET_LANG = 119;
    private static final int MSG_RE_INIT = 120;
    private static final int MSG_REQUEST_NOTCH = 121;
    private static final int MSG_CUSTOM_EXTEND = 122;
    private static final int MSG_BAMBOO_TA_USER_PROPERTIES = 123;
    private static final int MSG_BAMBOO_TA_USER_ADD = 124;
    private static final int MSG_BAMBOO_TA_USER_PROPERTIES_SET_ONCE = 125;
    private static final int MSG_ACCOUNT_INHERIT = 127;
    private static final int MSG_GET_EXTEND = 131;
    private static final int MSG_SET_EXTEND = 132;

    /**
     * One listener instance of each kind is created with the activity. The same objects are handed
     * to the SDK in doInit and again on MSG_RE_INIT.
     */
    private final InitCallback initCallback = new InitCallback();
    private final LoginCallback loginCallback = new LoginCallback();
    private final SwitchAccountCallback switchAccountCallback = new SwitchAccountCallback();
    private final LogoutCallback logoutCallback = new LogoutCallback();
    private final PayCallback payCallback = new PayCallback();
    private final ExitCallback exitCallback = new ExitCallback();
    private final BackDownCallback backDownCallback = new BackDownCallback();
    private final OpenPageCallback openPageCallback = new OpenPageCallback();
    private final GuestUpgradeCallback guestUpgradeCallback = new GuestUpgradeCallback();
    private final SkuQueryCallback skuQueryCallback = new SkuQueryCallback();
    private final NotchCallback notchCallback = new NotchCallback();
    private final ExtendCallback extendCallback = new ExtendCallback();
    private final StorageCallback storageCallback = new StorageCallback();
    /**
     * Set by the script's setGameObjectName command. While it is empty, callCocosFunc drops every
     * outgoing call, so it gates all traffic from native code to the script.
     */
    private String gameObjectName;
    /**
     * 0 means nothing is pending, 1 a stored init success and -1 a stored init failure.
     * setCocosGameObjectName reads it once and resets it to 0.
     */
    private int initState = 0;
    private String initMessage = "";
    /**
     * Bound to the main looper, so handleMessage and every posted Runnable run on the UI thread,
     * whatever thread queued them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Set to this in onCreate. The notch, extend, storage and logMulti calls use it as their
     * activity argument.
     */
    private Activity currentActivity = null;

    private String emptyIfNull(String src) {
        return src == null ? "" : src;
    }

    // Only string values are forwarded; returns null for an empty map
    private String mapToJson(Map<String, Object> params) {
        // Example: {title:"a", count:3} keeps only title. A null result passed on to callCocosFunc
        // sends nothing.
        if (params != null && params.size() > 0) {
            JsonHelper param = new JsonHelper();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    param.putString(entry.getKey(), (String) value);
                }
            }
            return param.toString();
        }
        return null;
    }

    // Restores landscape after the payment UI if the app is configured for it
    private void applyOrientation() {
        // Acts only when the app config asks for landscape and WindowUtils reports a value other
        // than 0 for this activity; otherwise the requested orientation is left alone.
        if (AppConfig.getInstance().isLandscape() && WindowUtils.getOrientation(this) != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the engine activity is set up before the SDK starts.
        // doInit runs before registerEvent, so every listener is registered before a script
        // command can arrive over the bridge.
        super.onCreate(savedInstanceState);

        currentActivity = this;
        doInit();
        WindowUtils.configureWindow(getWindow());
        registerEvent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debugWithTag(MODULE_TAG, "onActivityResult");
        // The SDK sees the result before the engine activity does.
        BambooCore.getInstance().onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // As with activity results, the SDK receives the permission outcome before the engine
        // activity.
        BambooCore.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debugWithTag(MODULE_TAG, "onRequestPermissionsResult");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The SDK's debug mode follows window focus: it is on while the window is focused and off
        // otherwise.
        SdkManager.getInstance().setDebugMode(hasFocus);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The SDK manager's onResume is called after the default back handling has run.
        SdkManager.getInstance().onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back key press is reported to the script as onBackDownSuccess, before the SDK's
        // modules see the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.debugWithTag(MODULE_TAG, "KeyEvent.KEYCODE_BACK");
            backDownCallback.onSuccess();
        }
        // If the module manager reports the key as handled, true is returned and the engine's key
        // handling is skipped.
        if (SdkManager.getInstance().getModuleManager().onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Hands every listener to the WelneVia singleton and only then starts SDK init, so results
     * raised by initSdk find their listeners already set.
     */
    public void doInit() {
        Logger.debugWithTag(MODULE_TAG, "doInit");

        WelneVia.getInstance().setInitCallback(initCallback);
        WelneVia.getInstance().setLoginListener(loginCallback);
        WelneVia.getInstance().setLogoutListener(logoutCallback);
        WelneVia.getInstance().setPaymentListener(payCallback);
        // The exit listener is registered through setInitListener, separately from the init
        // callback set above.
        WelneVia.getInstance().setInitListener(exitCallback);
        WelneVia.getInstance().setRoleListener(switchAccountCallback);
        WelneVia.getInstance().setPluginListener(openPageCallback);
        WelneVia.getInstance().setDeviceListener(backDownCallback);
        WelneVia.getInstance().setAnalyticsListener(guestUpgradeCallback);
        WelneVia.getInstance().setStringCallback(skuQueryCallback);
        WelneVia.getInstance().setNotchListener(notchCallback);
        WelneVia.getInstance().setExtendsListener(extendCallback);
        WelneVia.getInstance().setOrderListener(storageCallback);
        // The notification listener is registered only here, not on the MSG_RE_INIT path.
        WelneVia.getInstance().setNotifyListener(notificationCallback);
        WelneVia.getInstance().setReadyCallback(agreementCallback);

        BambooCore.getInstance().initSdk(this);
    }

    /**
     * Sends the agreement outcome to the script under acceptAgreement as the string true or false.
     */
    private final Callback<Void> agreementCallback = new Callback<Void>() {
        @Override
        public void onFail(int i, String s) {
            callCocosFunc("acceptAgreement", "false");
        }

        @Override
        public void onSuccess(Void aVoid) {
            callCocosFunc("acceptAgreement", "true");
        }
    };

    /**
     * Handles the push token and notification clicks. A click's params are reduced to their string
     * values by mapToJson; with no params the result is null, and callCocosFunc sends nothing.
     */
    private final NotificationCallback notificationCallback = new NotificationCallback() {
        @Override
        public void onToken(String token) {
            callCocosFunc("onNotificationToken", token);
        }

        @Override
        public void onClick(String notifyId, Map<String, Object> params) {
            callCocosFunc("onLocalNotificationClickSuccess", mapToJson(params));
        }
    };

    /**
     * Installs the bridge listener. It is called once, from onCreate, after doInit.
     */
    public void registerEvent() {
        // Each message that the script sends over this bridge channel is a command for dispatchEvent.
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String msg, String data) {
                // Commands run on whichever thread the bridge calls back on. Methods that go
                // through handler move their SDK work to the main thread from here; the others
                // call the SDK directly on this thread.
                dispatchEvent(msg, data);
            }
        });

    }

    //Cocos传过来Java
    public void dispatchEvent(String msg, String data) {
        Logger.debugWithTag(MODULE_TAG, "Android---ReceiveFromCocos---1---moduleName：" + msg);
        Logger.debugWithTag(MODULE_TAG, "Android---ReceiveFromCocos---2---params：" + data);

        // data is parsed once, up front, even for commands that ignore it.
        JsonHelper jsonObject = new JsonHelper(data);
        // Unknown command names fall through to default and are ignored, with no reply to the
        // script.
        switch (msg) {
            case "requestLogin": // 登录
                // Every script login request passes -1 as the login type.
                requestLogin(-1);
                break;
            case "requestInit": //初始化
                // Re-init is queued to the main thread, where it registers the listeners again and
                // then calls initSdk.
                handler.sendEmptyMessage(MSG_RE_INIT);
                break;
            case "requestExit": //是否退出游戏
                requestExit();
                break;
            case "requestNotch": // 获取刘海屏信息
                requestNotch();
                break;
            case "requestLogout": // 登出
                requestLogout();
                break;
            case "requestSetLanguage":
                requestSetLanguage(jsonObject);
                break;
            case "requestAcceptAgreement":
                acceptAgreement(jsonObject);
                break;
            case "requestStorage":
                requestStorage(jsonObject);
                break;
            case "requestUpdateRole":  // 上报角色信息
                requestUpdateRole(jsonObject);
                break;
            case "requestPay": // 支付
                requestPay(jsonObject);
                break;
            case "requestSetStorage":
                requestSetStorage(jsonObject);
                break;
            case "setBBSuperProperties":
                setBBSuperProperties(jsonObject);
                break;
            case "cancelNotification":
                cancelNotification(jsonObject);
                break;
            case "requestGetBBPresetProperties":
                getBBPresetProperties();
                break;
            case "requestExtend": // -----------------扩展--------------
                requestExtend(jsonObject);
                break;
            case "customServer":
                customServer(jsonObject);
                break;
            case "logMulti":
                logMulti(jsonObject);
                break;
            case "userCenter":
                userCenter();
                break;
            case "taUserAdd":
                taUserAdd(jsonObject);
                break;
            case "taUserSet":
                taUserSet(jsonObject);
                break;
            case "taUserSetOnce":
                taUserSetOnce(jsonObject);
                break;
            case "taEvent":
                taEvent(jsonObject);
                break;
            case "timeEvent":
                timeEvent(jsonObject);
                break;
            case "setGameObjectName":
                setCocosGameObjectName(jsonObject);
                break;
            case "exitGame":
                exitGame();
                break;
            case "openAppStore":
                openAppStore(jsonObject);
                break;
            case "openPage":
                openPage(jsonObject);
                break;
            case "sharedLink":
                sharedLink(jsonObject);
                break;
            case "sharedApp":
                sharedApp();
                break;
            case "sharedPictureUrl":
                sharedPictureUrl(jsonObject);
                break;
            case "sharedPictureLocal":
                sharedPictureLocal(jsonObject);
                break;
            case "sharedVideo":
                sharedVideo(jsonObject);
                break;
            case "requestRestartActivity":
                handler.sendEmptyMessage(MSG_RESTART_GAME);
                break;
            case "requestGuestUpgrade":
                handler.sendEmptyMessage(MSG_GUEST_UPGRADE);
                break;
            case "requestAccountInherit":
                requestAccountInherit();
                break;
            case "querySkuDetail":
                querySkuDetail(jsonObject);
                break;
            case "enableFloatBall":
                // enable defaults to false when the key is absent, so an empty payload turns the
                // float ball off.
                enableFloatBall(jsonObject.getBoolean("enable", false));
                break;
            case "showMsg":
                showMsg(jsonObject);
                break;
            case "showNotification":
                showNotification(jsonObject);
                break;
            default:
                break;
        }
    }

    public void showMsg(JsonHelper json) {
        // 打印日志
        String msg = json.getString("message");

        Logger.debugWithTag("cocos.supportfromCocos", msg);
    }

    public void enableFloatBall(boolean enable) {
        // The flag travels in the Message's Bundle under EnableFloatBall, and handleMessage reads
        // it back with the same key.
        Bundle bundle = new Bundle();
        bundle.putBoolean("EnableFloatBall", enable);
        Message msg = handler.obtainMessage();
        msg.what = MSG_ENABLE_FLOATBALL;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void querySkuDetail(JsonHelper json) {
        String skuStr = json.getString("skuStr");
        Logger.info("cocos.support", "querySkuDetail: " + skuStr);
        // The skus arrive as one comma-separated string. Example: "gem_1,gem_2" becomes the array
        // gem_1, gem_2; split drops trailing empty entries.
        String[] skuList = skuStr.split(",");
        BambooCore.getInstance().querySkuDetails(skuList, 0);
    }

    /**
     * Names the script receiver and replays any init result that arrived before the name was set.
     */
    public void setCocosGameObjectName(JsonHelper json) {
        gameObjectName = json.getString("data");
        Logger.debugWithTag("cocos.support", "gameObjectName=" + gameObjectName);
        Logger.debugWithTag("cocos.support", "initState " + initState);
        // Example: after a stored success, the script receives onInitSuccess with "{}", the text
        // of an empty JSONObject. After a stored failure, it receives onInitFailed with a JSON
        // object whose msg is the stored code.
        JSONObject data = new JSONObject();
        switch (initState) {
            case 1://init success
                callCocosFunc("onInitSuccess", data.toString());
                break;
            case -1://init failed
                JsonHelper param = new JsonHelper();
                param.putString("msg", initMessage);
                callCocosFunc("onInitFailed", param.toString());
                break;
        }
        // Reset after every call, so a second setGameObjectName does not replay the same result.
        initState = 0;
    }

    public void exitGame() {
        Logger.debugWithTag("cocos.support", "调用了exitGame()");
        // finish is requested, and then System.exit ends the process straight away.
        finish();
        System.exit(0);
    }


    public void acceptAgreement(JsonHelper json) {
        // Defaults to false when isShowAgreement is absent. This call runs directly on the calling
        // thread, not through handler.
        boolean isShowAgreement = json.getBoolean("isShowAgreement", false);
        BambooCore.getInstance().acceptAgreement(this, isShowAgreement);
    }

    /**
     * Queues an open-page request with the type in arg1 and no module name in obj. It returns 1
     * when the request is queued and 0 otherwise.
     */
    public int callFunc(int rfuncType) {
        Logger.debugWithTag("bamboounity", "is called:FuncType:" + rfuncType + ",isFuncSupport:" + isFuncSupport(rfuncType));
        if (isFuncSupport(rfuncType)) {
            Message msg = handler.obtainMessage(MSG_OPEN_PAGE);
            msg.arg1 = rfuncType;
            msg.sendToTarget();
            return 1;
        }
        return 0;

    }

    /**
     * Queues MSG_CUSTOM_SERVER with the type in arg1 and params in obj, and reports 1 when queued.
     */
    public int callFunc(int rfuncType, String params) {
        Logger.debugWithTag("bamboounity", "is called:" + params);
        if (isFuncSupport(rfuncType)) {
            Logger.debugWithTag("bamboounity", "is isFuncSupport:" + isFuncSupport(rfuncType));

            Message msg = handler.obtainMessage(MSG_CUSTOM_SERVER);
            msg.arg1 = rfuncType;
            msg.obj = params;
            msg.sendToTarget();
            return 1;
        }
        return 0;
    }

    /**
     * Returns true for every type, so both callFunc overloads always queue their message and
     * return 1.
     */
    public boolean isFuncSupport(int rfuncType) {
        return true;
    }

    public void setIsOpenAuth(int openAuth) {

    }

    public String getChannelName() {
        return AppConfig.getInstance().getSdkChannel();
    }

    public void cancelNotification(JsonHelper json) {
        // When getJsonArray gives null, nothing is cancelled.
        final JSONArray ids = json.getJsonArray("notifyId");
        if (ids == null) return;
        final ArrayList<Integer> notifyIds = new ArrayList<>();
        // Entries that cannot be read as ints are logged and skipped. Example: [3, "x", 5] cancels
        // 3 and 5.
        for (int i = 0; i < ids.length(); i++) {
            try {
                notifyIds.add(ids.getInt(i));
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }

        // The collected ids are handed to the SDK on the main thread.
        handler.post(() -> BambooCocosProxyActivity.this.cancelNotifications(notifyIds));
    }

    private void cancelNotifications(ArrayList<Integer> notifyIds) {
        BambooCore.getInstance().cancelNotifications(this, notifyIds);
    }

    public void showNotification(final JsonHelper json) {
        // notifyId and delayed default to 0 when absent. All five values are read here and
        // captured by the lambda, which runs the SDK call on the main thread.
        final int notifyId = json.getInt("notifyId", 0);
        final int delayed = json.getInt("delayed", 0);

        final String iconPath = json.getString("iconPath");
        final String title = json.getString("title");
        final String message = json.getString("message");

        handler.post(() -> showLocalNotification(notifyId, delayed, iconPath, title, message));
    }

    private void showLocalNotification(int notifyId, int delayed, String iconPath,
                                       String title, String message) {
        BambooCore.getInstance().showNotification(this, notifyId, delayed, iconPath,
                title, message);
    }

    public void requestNotch() {
        handler.sendEmptyMessage(MSG_REQUEST_NOTCH);
    }

    /**
     * This is the only path from native code to the script. gameObjectName only gates the call; it
     * is not passed to sendToScript.
     */
    public void callCocosFunc(String funcName, String params) {
        if (TextUtils.isEmpty(gameObjectName)) {
            Logger.debugWithTag("cocos.support", "gameObject is null, please set gameObject first");
            return;
        }
        // Parameters may carry login tokens, so only their size is logged
        Logger.debugWithTag("cocos.support", "funcName:" + funcName + "\n" + "paramLength:" + (params == null ? 0 : params.length()));
        // A null params, such as mapToJson's result for an empty map, sends nothing even when the
        // name is set.
        if (params != null) {
            Logger.debugWithTag(MODULE_TAG, "android---callToCocos---1---moduleName:" + funcName);
            Logger.debugWithTag(MODULE_TAG, "android---callToCocos---2---paramLength:" + params.length());
            JsbBridge.sendToScript(funcName, params);
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ENABLE_FLOATBALL:
                boolean isEnabled = msg.getData().getBoolean("EnableFloatBall");
                BambooCore.getInstance().enableFloatBall(this, isEnabled);
                break;
            case MSG_DOLOGIN: {
                Logger.error("bamboococos", "login");
                // obj holds the boxed login type from requestLogin.
                BambooCore.getInstance().login(this, (Integer) msg.obj);
                break;
            }
            case MSG_DOLOGOUT: {
                Logger.error("bamboococos", "logout");
                // The first flag is true here and false in logoutSilently; that is the only
                // difference between the two logout paths.
                BambooCore.getInstance().logout(this, true, false);
                break;
            }
            case MSG_DOPAY: {
                Logger.error("bamboococos", "pay");
                // The map keys orderInfo and roleInfo must match the keys written in requestPay.
                HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                OrderInfo order = (OrderInfo) map.get("orderInfo");
                RoleInfo role = (RoleInfo) map.get("roleInfo");
                BambooCore.getInstance().pay(this, order, role);
                break;
            }
            case MSG_DOSUBMITROLE: {
                Logger.debugWithTag("bamboococos", "update role info");
                final RoleInfo roleInfo = (RoleInfo) msg.obj;
                // arg1 carries the tpStr value parsed in requestUpdateRole.
                final int tp = msg.arg1;
                BambooCore.getInstance().submitRoleInfo(this, roleInfo, tp);
                break;
            }
            case MSG_DOEXIT: {
                Logger.error("bamboococos", "exit");
                BambooCore.getInstance().exit(this);
                break;
            }
            case MSG_OPEN_PAGE: {
                Logger.debugWithTag("bamboococos", "open page");
                final int pageType = msg.arg1;
                // obj is the url from openPage, or null when the message was queued by callFunc.
                final String modName = (String) msg.obj;
                BambooCore.getInstance().openPage(this, pageType, modName);
                break;
            }
            case MSG_RE_INIT:
                // Repeats the registrations from doInit, apart from the notification listener, and
                // then runs init again.
                WelneVia.getInstance().setInitCallback(initCallback);
                WelneVia.getInstance().setLoginListener(loginCallback);
                WelneVia.getInstance().setLogoutListener(logoutCallback);
                WelneVia.getInstance().setPaymentListener(payCallback);
                WelneVia.getInstance().setInitListener(exitCallback);
                WelneVia.getInstance().setRoleListener(switchAccountCallback);
                WelneVia.getInstance().setPluginListener(openPageCallback);
                WelneVia.getInstance().setDeviceListener(backDownCallback);
                WelneVia.getInstance().setNotchListener(notchCallback);
                WelneVia.getInstance().setAnalyticsListener(guestUpgradeCallback);
                WelneVia.getInstance().setStringCallback(skuQueryCallback);
                WelneVia.getInstance().setExtendsListener(extendCallback);
                WelneVia.getInstance().setOrderListener(storageCallback);
                WelneVia.getInstance().setReadyCallback(agreementCallback);
                BambooCore.getInstance().initSdk(this);
                break;
            case MSG_CUSTOM_SERVER:
                Logger.debugWithTag("bamboococos", "open custom server");
                // Queued by customServer with no data, and by callFunc with data attached.
                BambooCore.getInstance().openCustomServer(this);
                break;
            case MSG_OPEN_USER_CENTER:
                Logger.debugWithTag("bamboococos", "open user center");
                BambooCore.getInstance().openUserCenter(this);
                break;
            case MSG_BAMBOO_TA_PUBLIC_PROPERTIES:
                final String ta = (String) msg.obj;
                // obj is the raw properties string from setBBSuperProperties; it is parsed here,
                // on the main thread.
                final JsonHelper properties = new JsonHelper(ta);
                BambooAnalytics.get().setSuperProperties(properties.getJsonObject());
                break;
            case MSG_SDK_TA_BUSINESS_EVENT:
                // The keys event_name and properties must match the keys written in taEvent.
                final HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                final String eventName = (String) map.get("event_name");
                final String e_param = (String) map.get("properties");
                final JsonHelper properties2 = new JsonHelper(e_param);
                BambooAnalytics.get().taEvent(eventName, properties2.getJsonObject());
                break;
            case MSG_OPEN_DOWNLOAD_PAGE:
                BambooCore.getInstance().openAppStore(this);
                break;
            case MSG_RESTART_GAME: {
                Logger.debugWithTag("ac", "MSG_RESTART_GAME");
                // Restarts by launching the app's own launch intent with FLAG_ACTIVITY_CLEAR_TOP
                // and then killing this process.
                Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            }
            case MSG_GUEST_UPGRADE: {
                BambooCore.getInstance().guestUpgrade(this);
                break;
            }
            case MSG_ACCOUNT_INHERIT: {
                BambooCore.getInstance().accountInherit(this);
                break;
            }
            case MSG_REQUEST_NOTCH: {
                // Once onCreate has run, currentActivity is the same object as this.
                BambooCore.getInstance().requestNotch(currentActivity);
                break;
            }
            case MSG_CUSTOM_EXTEND: {
                //自定义扩展
                final BaseBundle bundle = msg.getData();
                // requestExtend always sets a Bundle; this check covers messages queued without
                // one.
                if (bundle != null) {
                    final String subModule = bundle.getString("name");
                    final String params = bundle.getString("params");
                    BambooCore.getInstance().callExtend(currentActivity, subModule, params);
                }
                break;
            }
            case MSG_BAMBOO_SET_LANG:
                Logger.debugWithTag("ac", "MSG_SET_LANG");
                // obj is the map built by requestSetLanguage, holding the single key lang.
                final String lang = (String) ((HashMap<String, Object>) msg.obj).get("lang");
                BambooCore.getInstance().setLanguage(this, lang);
                break;
            case MSG_BAMBOO_TA_USER_PROPERTIES: {
                // The three user-property cases share one shape: a map whose properties key holds
                // a JSON string, parsed here and handed to userSet, userAdd or userSetOnce.
                final String ta4 = (String) ((HashMap<String, Object>) msg.obj).get("properties");
                final JsonHelper properties4 = new JsonHelper(ta4);
                BambooAnalytics.get().userSet(properties4.getJsonObject());
                break;
            }
            case MSG_BAMBOO_TA_USER_ADD: {
                final String ta2 = (String) ((HashMap<String, Object>) msg.obj).get("properties");
                final JsonHelper properties3 = new JsonHelper(ta2);
                BambooAnalytics.get().userAdd(properties3.getJsonObject());
                break;
            }
            case MSG_BAMBOO_TA_USER_PROPERTIES_SET_ONCE:
                final String ta5 = (String) ((HashMap<String, Object>) msg.obj).get("properties");
                final JsonHelper properties5 = new JsonHelper(ta5);
                BambooAnalytics.get().userSetOnce(properties5.getJsonObject());
                break;
            case MSG_GET_EXTEND: {
                // obj is the key string from requestStorage.
                final String modName = (String) msg.obj;
                BambooCore.getInstance().getStorage(currentActivity, modName);
                break;
            }
            case MSG_SET_EXTEND: {
                // The map keys key and value come from requestSetStorage.
                final Map<String, Object> modData = (HashMap<String, Object>) msg.obj;
                final String modName = (String) modData.get("key");
                final String params = (String) modData.get("value");
                BambooCore.getInstance().setStorage(currentActivity, modName, params);
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debugWithTag("cocos.support", "onNewIntent");
        // The SDK receives every new intent after the engine activity has handled it.
        BambooCore.getInstance().onNewIntent(this, intent);
    }

    public void sharedVideo(JsonHelper json) {
        // Maps description, title and videoPath from the script into the share content. The call
        // runs directly, not through handler.
        String videoDes = json.getString("description");
        String shared_text = json.getString("title");
        String videoPath = json.getString("videoPath");
        ShareContent.VideoContent video = new ShareContent.VideoContent();
        video.setDescription(videoDes);
        video.setVideoPath(videoPath);
        ShareContent content = ShareContent.builder()
                .text(shared_text)
                .video(video)
                .build();
        BambooCore.getInstance().share(this, content, new ShareCallback());
    }

    public void getBBPresetProperties() {
        // Runs on the calling thread and answers at once through onGetBBPresetProperties;
        // callCocosFunc does not send a null result.
        String presetProperties = BambooAnalytics.get().getPresetJson();
        callCocosFunc("onGetBBPresetProperties", presetProperties);
    }

    public void setBBSuperProperties(JsonHelper json) {
        // The raw properties string is queued as obj and is parsed into JSON only in
        // handleMessage.
        String bbsProperties = json.getString("properties");
        Message msg = handler.obtainMessage(MSG_BAMBOO_TA_PUBLIC_PROPERTIES);
        msg.obj = bbsProperties;
        msg.sendToTarget();
    }

    public void taEvent(JsonHelper json) {
        String eventName = json.getString("eventName");
        String params = json.getString("properties");
        Message msg = handler.obtainMessage(MSG_SDK_TA_BUSINESS_EVENT);
        HashMap<String, Object> map = new HashMap<>();
        map.put("event_name", eventName);
        map.put("properties", params);
        msg.obj = map;
        msg.sendToTarget();
    }

    public int getProcessMemory() {
        return BambooCore.getInstance().getProcessMemory(this);
    }

    public void openPage(JsonHelper json) {
        // tp defaults to 2 when absent, and url becomes the module name carried in obj.
        int rfuncType = json.getInt("tp", 2);
        String modName = json.getString("url");

        Message msg = handler.obtainMessage(MSG_OPEN_PAGE);
        msg.arg1 = rfuncType;
        msg.obj = modName;
        msg.sendToTarget();
    }

    /**
     * The JSON argument is not read; only the download page message is queued.
     */
    public void openAppStore(JsonHelper json) {
        handler.sendEmptyMessage(MSG_OPEN_DOWNLOAD_PAGE);
    }

    public void customServer(JsonHelper json) {
        handler.sendEmptyMessage(MSG_CUSTOM_SERVER);
    }

    public void requestExtend(JsonHelper json) {
        String modName = json.getString("subModule");
        // When present, params is serialized back to a string so it can travel in the Bundle;
        // otherwise null is stored.
        JsonHelper p = json.getObject("params");
        Bundle bundle = new Bundle();
        bundle.putString("name", modName);
        bundle.putString("params", p == null ? null : p.toString());
        Message msg = handler.obtainMessage(MSG_CUSTOM_EXTEND);
        msg.setData(bundle);
        msg.sendToTarget();
    }


    public void sharedLink(JsonHelper json) {
        // url and text become a link share, and the result returns through a new ShareCallback.
        String url = json.getString("url");
        String shared_text = json.getString("text");

        ShareContent.LinkContent linkContent = new ShareContent.LinkContent();
        linkContent.setUrl(url);
        ShareContent content = ShareContent.builder()
                .text(shared_text)
                .link(linkContent)
                .build();
        BambooCore.getInstance().share(this, content, new ShareCallback());
    }

    public void taUserAdd(JsonHelper json) {
        String profiles = json.getString("properties");
        Logger.info("cocos.support", "taUserAdd: " + profiles);
        Message msg = handler.obtainMessage(MSG_BAMBOO_TA_USER_ADD);
        HashMap<String, Object> map = new HashMap<>();
        map.put("properties", profiles);
        msg.obj = map;
        msg.sendToTarget();
    }

    public void timeEvent(JsonHelper json) {
        // Called directly on the calling thread with the event name, unlike the user-property and
        // event calls, which go through handler.
        String timeEvent = json.getString("timeEvent");
        BambooAnalytics.get().timeEvent(timeEvent);
    }

    /**
     * Posts a logout whose first flag is false, where requestLogout's path passes true.
     */
    public void requestLogoutWithoutPop() {
        handler.post(() -> logoutSilently());
    }

    private void logoutSilently() {
        BambooCore.getInstance().logout(this, false, false);
    }

    public void requestAccountInherit() {
        // obtainMessage followed by sendMessage has the same effect as
        // sendEmptyMessage(MSG_ACCOUNT_INHERIT).
        final Message msg = handler.obtainMessage();
        msg.what = MSG_ACCOUNT_INHERIT;
        handler.sendMessage(msg);
    }

    public void sharedApp() {
        // Shares the app itself, with no text or media taken from the script.
        ShareContent content = ShareContent.builder().app().build();
        BambooCore.getInstance().share(this, content, new ShareCallback());
    }

    public void sharedPictureLocal(JsonHelper json) {
        String shared_text = json.getString("text");
        String localImg = json.getString("paths");
        // When paths is null, no share starts and no ShareCallback reply is sent.
        if (localImg != null) {
            ShareContent.Builder builder = ShareContent.builder()
                    .text(shared_text);
            ShareContent.LocalImage mImageLocalContent = new ShareContent.LocalImage();
            mImageLocalContent.setPaths(localImg);
            builder.localImage(mImageLocalContent);
            ShareContent content = builder.build();
            BambooCore.getInstance().share(this, content, new ShareCallback());
        }
    }

    public void taUserSetOnce(JsonHelper json) {
        String p = json.getString("properties");
        Logger.info("cocos.support", "taUserSetOnce: " + p);
        Message msg = handler.obtainMessage(MSG_BAMBOO_TA_USER_PROPERTIES_SET_ONCE);
        HashMap<String, Object> map = new HashMap<>();
        map.put("properties", p);
        msg.obj = map;
        msg.sendToTarget();
    }

    public void sharedPictureUrl(JsonHelper json) {
        String shared_text = json.getString("text");
        String urlImg = json.getString("urls");
        // When urls is null, no share starts and no ShareCallback reply is sent.
        if (urlImg != null) {
            ShareContent.Builder builder = ShareContent.builder()
                    .text(shared_text);
            ShareContent.UrlImage mImageLocalContent = new ShareContent.UrlImage();
            mImageLocalContent.setUrls(urlImg);
            builder.urlImage(mImageLocalContent);
            ShareContent content = builder.build();
            BambooCore.getInstance().share(this, content, new ShareCallback());
        }
    }

    public void logMulti(JsonHelper json) {
        // The json field is passed on as a string, directly on the calling thread.
        String event = json.getString("json");
        BambooAnalytics.get().logEventMulti(currentActivity, event);
    }

    public void userCenter() {
        handler.sendEmptyMessage(MSG_OPEN_USER_CENTER);
    }

    public void taUserSet(JsonHelper json) {
        String ta = json.getString("properties");
        Logger.info("cocos.support", "taUserSet: " + ta);
        Message msg = handler.obtainMessage(MSG_BAMBOO_TA_USER_PROPERTIES);
        HashMap<String, Object> map = new HashMap<>();
        map.put("properties", ta);
        msg.obj = map;
        msg.sendToTarget();
    }

    public void requestSetLanguage(JsonHelper json) {
        // The language code is wrapped in a map under lang for MSG_BAMBOO_SET_LANG.
        String lang = json.getString("lang");
        Message message = handler.obtainMessage(MSG_BAMBOO_SET_LANG);
        HashMap<String, Object> map = new HashMap<>();
        map.put("lang", lang);
        message.obj = map;
        message.sendToTarget();
    }

    public void requestLogout() {
        handler.sendEmptyMessage(MSG_DOLOGOUT);
    }

    /**
     * loginType is autoboxed into msg.obj and unboxed by the Integer cast in handleMessage.
     */
    public void requestLogin(int loginType) {
        final Message msg = handler.obtainMessage();
        msg.what = MSG_DOLOGIN;
        msg.obj = loginType;
        handler.sendMessage(msg);
    }

    public void requestExit() {
        handler.sendEmptyMessage(MSG_DOEXIT);
    }

    public void requestUpdateRole(JsonHelper json) {
        // Copies the role fields from the script into a RoleInfo; every field except tpStr is
        // passed as a string.
        String serverId = json.getString("serverId");
        String serverName = json.getString("serverName");
        String roleId = json.getString("roleId");
        String roleName = json.getString("roleName");
        String roleLevel = json.getString("roleLevel");
        String vipLevel = json.getString("vipLevel");
        String roleBalance = json.getString("roleBalance");
        String roleGender = json.getString("roleGender");
        String rolePower = json.getString("rolePower");
        String partId = json.getString("partId");
        String partyName = json.getString("partyName");
        String professionId = json.getString("professionId");
        String profession = json.getString("profession");
        String partyRoleId = json.getString("partyRoleId");
        String partyRoleName = json.getString("partyRoleName");
        String friendlist = json.getString("friendlist");
        String appServerId = json.getString("appServerId");
        String roleCreateTime = json.getString("roleCreateTime");
        String tpStr = json.getString("tpStr");

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setRoleBalance(roleBalance);
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleCreateTime(roleCreateTime);
        roleInfo.setPartyName(partyName);
        roleInfo.setRoleGender(roleGender);
        roleInfo.setRolePower(rolePower);
        roleInfo.setPartyId(partId);
        roleInfo.setProfessionId(professionId);
        roleInfo.setProfession(profession);
        roleInfo.setPartyRoleId(partyRoleId);
        roleInfo.setPartyRoleName(partyRoleName);
        roleInfo.setFriendList(friendlist);
        roleInfo.setAppServerId(appServerId);
        // tpStr is the only numeric field. If it is not a decimal integer, Integer.parseInt throws
        // and no message is queued.
        int tp = Integer.parseInt(tpStr);
        Message msg = handler.obtainMessage(MSG_DOSUBMITROLE);
        msg.arg1 = tp;
        msg.obj = roleInfo;
        msg.sendToTarget();
    }

    public void requestPay(JsonHelper json) {
        // 获取cocos下的orderInfo 进行赋值
        JsonHelper orderInfoj = json.getObject("orderInfo");
        JsonHelper roleInfoj = json.getObject("roleInfo");

        // Both nested objects are read field by field; the order fields come first, then the role
        // fields.
        String itemId = orderInfoj.getString("itemId");
        String itemName = orderInfoj.getString("itemName");
        String itemDesc = orderInfoj.getString("itemDesc");
        String cpOrderId = orderInfoj.getString("cpOrderId");
        String callbackUrl = orderInfoj.getString("callbackUrl");
        String currency = orderInfoj.getString("currency");
        String coin = orderInfoj.getString("coin");
        String money = orderInfoj.getString("money");
        String num = orderInfoj.getString("num");
        String extra = orderInfoj.getString("extra");
        String isTest = orderInfoj.getString("isTest");

        String serverId = roleInfoj.getString("serverId");
        String serverName = roleInfoj.getString("serverName");
        String roleId = roleInfoj.getString("roleId");
        String roleName = roleInfoj.getString("roleName");
        String roleLevel = roleInfoj.getString("roleLevel");
        String vipLevel = roleInfoj.getString("vipLevel");
        String roleBalance = roleInfoj.getString("roleBalance");
        String partyName = roleInfoj.getString("partyName");

        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setSign(orderInfoj.getString("sign"));
        orderInfo.setItemId(itemId);
        orderInfo.setItemName(itemName);
        orderInfo.setItemDesc(itemDesc);
        orderInfo.setCpOrderId(cpOrderId);
        orderInfo.setCallbackUrl(callbackUrl);
        orderInfo.setCurrency(currency);
        // money, coin, num and isTest arrive as strings and are parsed to int; for example, "600"
        // becomes 600. If any of them is not a decimal integer, parseInt throws before the message
        // is queued.
        orderInfo.setMoney(Integer.parseInt(money));
        orderInfo.setCoin(Integer.parseInt(coin));
        orderInfo.setNum(Integer.parseInt(num));
        orderInfo.setExtra(extra);
        orderInfo.setIsTest(Integer.parseInt(isTest));

        // The pay RoleInfo carries eight fields, fewer than requestUpdateRole fills.
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleBalance(roleBalance);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setPartyName(partyName);

        // Order and role travel together in one map, so MSG_DOPAY gets both in a single message.
        Message msg = handler.obtainMessage(MSG_DOPAY);
        HashMap<String, Object> map = new HashMap<>();
        map.put("orderInfo", orderInfo);
        map.put("roleInfo", roleInfo);
        msg.obj = map;
        msg.sendToTarget();

    }

    public void requestStorage(JsonHelper json) {
        String key = json.getString("key");
        Logger.info("cocos.support", "requestStorage: " + key);
        Message msg = handler.obtainMessage(MSG_GET_EXTEND);
        // Only the key travels, as obj, for MSG_GET_EXTEND.
        msg.obj = key;
        msg.sendToTarget();
    }

    public void requestSetStorage(JsonHelper json) {
        String key = json.getString("key");
        String params = json.getString("value");
        Logger.info("cocos.support", "requestSetStorage: " + key + " = " + params);
        Message msg = handler.obtainMessage(MSG_SET_EXTEND);
        // The key and value travel in a map under the keys key and value, matching the reads in
        // MSG_SET_EXTEND.
        HashMap<String, Object> map = new HashMap<>();
        map.put("key", key);
        map.put("value", params);
        msg.obj = map;
        msg.sendToTarget();
    }

}
