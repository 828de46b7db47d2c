/*
 * Abstract base for a login and payment channel: subclasses supply init, login, pay, logout, exit,
 * acceptAgreement and hasSupport, and the base class supplies the shared server flows plus empty
 * default hooks that subclasses may override. loginRecord sends the channel login to BambooApi and
 * parses the reply. From that reply it stores the token and account times in PrefsStore, sets
 * analytics super properties, and sends register and login events. It may also start age
 * monitoring, and it publishes a BambooUserInfo to BambooCore before it calls back. preOrder
 * depends on that published user: until loginRecord has succeeded it starts a login instead of
 * creating an order. Loading indicators go through BambooCore's web view helper.
 */
package com.welnevia;

import android.app.Activity;
import android.text.TextUtils;

import com.welnevia.model.BambooUserInfo;

import app.account.ActivityUtils;
import app.account.JsonResultCallback;
import app.account.SdkManager;
import app.account.ShareCallback;
import app.account.ShareContent;
import app.bamboo.BambooApi;
import app.cps.JsonHelper;
import app.cps.PrefsStore;
import app.cps.ToastUtils;
import app.cps.WindowUtils;
import app.sdk.HolidayMonitor;
import app.sdk.PreferenceStore;
import http.ResponseCallback;
import log.Logger;
import model.DeviceIdProvider;
import model.OrderInfo;
import model.RoleInfo;
import model.UserInfo;
import push.LocalNotifier;
import callback.Callback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BambooChannelBase {

    /**
     * Set only by enableFloatBall and read by isShowFloatBall(). It records the request and shows
     * nothing by itself.
     */
    private boolean isShowFloatBall;
    /**
     * Holds the channel user given to the latest loginRecord call. It is assigned before the
     * server request, so it holds that user even when the request fails.
     */
    public UserInfo mUserInfo;

    /**
     * Initializes the channel SDK
     */
    public abstract void init(Activity activity, JsonResultCallback callback);

    /**
     * Starts the channel login
     */
    public abstract void login(final Activity activity, String changedName, int loginType);

    public void hideLoading() {
        BambooCore.getInstance().getWebViewHelper().dismissLoading();
    }

    public abstract void acceptAgreement(Activity activity);

    /**
     * Reports the login to the Bamboo server and stores the returned user
     *
     * @param username    User name
     * @param callback    Login result callback
     */
    public void loginRecord(final Activity activity, UserInfo userInfo, String username, final Callback<BambooUserInfo> callback) {
        // These stay empty when userInfo is null, and in that case empty strings reach
        // onUserLogin.
        String accountSourceType = "";
        String accountType = "";
        mUserInfo = userInfo;
        SdkManager.getInstance().setSdkCallback(userInfo);
        if (userInfo != null) {
            accountSourceType = userInfo.getAccountSourceType();
            accountType = userInfo.getAccountType();
        }
        // Copies are needed because the locals above are reassigned, and the anonymous callback
        // can only capture effectively final variables.
        String final_accountSourceType = accountSourceType;
        String final_accountType = accountType;
        // Read once before the request. An empty value leaves bamboo_device_launch_time out of the
        // super properties.
        String launchTime = PrefsStore.getString2("bamboo_device_ts", "");
        BambooApi.login(BambooCore.getInstance().userId, username, new ResponseCallback() {
            @Override
            public void onSuccess(String message) {
                Logger.error("ChannelInterface", "loginRecord http onSuccess");
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    JSONObject data = jsonObject.getJSONObject("data");
                    // Both times are stored only when bamboo_account_ctime is non-empty. The ctime
                    // string is stored with it even if ctime itself is absent, in which case it is
                    // stored as "".
                    String accountCtime = data.optString("bamboo_account_ctime", "");
                    String ctimeStr = data.optString("ctime", "");
                    if (!accountCtime.isEmpty()) {
                        PrefsStore.putString2("bamboo_account_ctime", accountCtime);
                        PrefsStore.putString2("bamboo_account_ctime_long", ctimeStr);
                    }

                    // A missing or non-numeric user_id throws JSONException, which ends in
                    // callback.onFail(-1, ...), and nothing after this point runs.
                    int userId = data.getInt("user_id");
                    // The raw value is kept only for the log below. optBoolean accepts a boolean
                    // or a "true"/"false" string; an absent field or any other form gives false.
                    Object isNewValue = data.opt("is_new");
                    boolean isNew = data.optBoolean("is_new");
                    String token = data.optString("token");
                    // An empty token leaves the previously stored BambooToken in place.
                    if (!TextUtils.isEmpty(token)) {
                        PrefsStore.putString2("BambooToken", token);
                    }
                    boolean isWhite = data.optBoolean("is_white");
                    String openId = data.optString("open_id");
                    String channelUserId = "";
                    if (data.has("channel_user_id")) {
                        channelUserId = data.getString("channel_user_id");
                    }
                    String extra = "";
                    if (data.has("extra")) {
                        extra = data.getString("extra");
                    }
                    long accountRegisterTime = 0;
                    // The same ctime field is read again as a number. A value that cannot be read
                    // as a long throws and fails the whole login, even though the string form was
                    // already stored above.
                    if (data.has("ctime")) {
                        accountRegisterTime = data.getLong("ctime");
                    }
                    DeviceIdProvider.setUserId(userId);
                    DeviceIdProvider.setOpenId(openId);
                    // Pass the user id on for notifications
                    if (userId > 0) {
                        LocalNotifier.setUserId(String.valueOf(userId));
                    }
                    // Write public properties so all subsequent events carry bamboo_user_id
                    org.json.JSONObject superProps = new org.json.JSONObject();
                    superProps.put("bamboo_user_id", userId);
                    superProps.put("open_id", openId);
                    superProps.put("bamboo_open_id", openId);
                    superProps.put("channel_open_id", channelUserId);
                    if (!"".equals(launchTime)) {
                        // For example, a stored launch time "12345" is passed to the analytics
                        // SDK's formatRegionTime, and the formatted text is what gets recorded.
                        String formatLaunchTime = BambooAnalytics.get().getAnalyticsSdk().formatRegionTime(launchTime);
                        superProps.put("bamboo_device_launch_time", formatLaunchTime);
                    }
                    if (!accountCtime.isEmpty()) {
                        superProps.put("bamboo_account_ctime", accountCtime);
                    }
                    if (accountRegisterTime > 0) {
                        superProps.put("account_register_time", BambooAnalytics.get().getAnalyticsSdk().formatRegionTime(String.valueOf(accountRegisterTime)));
                    }
                    if (userInfo != null) {
                        superProps.put("login_type", userInfo.getLoginType());
                    }
                    // This is set before either taEvent call below, so both events are sent after
                    // these properties are in place.
                    BambooAnalytics.get().setSuperProperties(superProps);
                    Logger.error("ChannelInterface",
                            "loginRecord register event check: isNewUser=" + isNew
                                    + ", rawIsNew=" + isNewValue
                                    + ", rawIsNewType=" + getValueType(isNewValue)
                                    + ", userId=" + userId
                                    + ", openId=" + openId
                                    + ", accountCtime=" + accountCtime
                                    + ", accountActiveTime=" + accountRegisterTime);
                    // The register event fires only for a new account, while bamboo_account_login
                    // fires on every successful login.
                    if (isNew) {
                        Logger.error("ChannelInterface", "loginRecord send event: bamboo_account_register, properties=" + superProps);
                        BambooAnalytics.get().taEvent("bamboo_account_register", superProps);
                        if (!accountCtime.isEmpty()) {
                            PrefsStore.putString2("bamboo_account_ctime", accountCtime);
                        }
                        // userSetOnce is always given bamboo_account_ctime, even when it is an
                        // empty string.
                        JSONObject u = new org.json.JSONObject();
                        u.put("bamboo_account_ctime", accountCtime);
                        BambooAnalytics.get().userSetOnce(u);
                    } else {
                        Logger.error("ChannelInterface", "loginRecord skip event: bamboo_account_register, reason=isNewUser=false");
                    }
                    BambooAnalytics.get().taEvent("bamboo_account_login", superProps);
                    // Set user age
                    int userAge = userInfo == null ? 0 : userInfo.getAge();
                    if (userAge <= 0) {
                        userAge = PreferenceStore.getIntSetting("user_age", 0);
                    }
                    if (userAge > 0) {
                        JSONObject ageObj = new JSONObject();
                        ageObj.put("age", userAge);
                        BambooAnalytics.get().userSet(ageObj);
                        // A minor is watched for the allowed play window (adults are not); the
                        // tip's exit ends the game.
                        antiAddiction(userAge, () -> WindowUtils.closeApp(activity));
                    }
                    // BambooCore.userInfo is replaced only after parsing succeeds; preOrder checks
                    // it.
                    BambooUserInfo bambooUserInfo = new BambooUserInfo(userId, isNew, false, token,
                            extra, openId, channelUserId, isWhite);
                    BambooCore.getInstance().userInfo = bambooUserInfo;
                    BambooCore.getInstance().onUserLogin(bambooUserInfo, final_accountSourceType, final_accountType);
                    callback.onSuccess(bambooUserInfo);
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                    Logger.error("ChannelInterface", "loginRecord JSONException: " + e.getMessage());
                    callback.onFail(-1, e.getMessage());
                }
            }

            @Override
            public void onFail(int errorCode, String message) {
                // On failure nothing from the response is stored; mUserInfo and the SDK callback
                // keep the values set before the request.
                Logger.error("ChannelInterface", "loginRecord http onFail: " + errorCode + " " + message);
                callback.onFail(errorCode, message);
            }
        });
    }

    /**
     * Starts a payment
     *
     * @param orderInfo Order information
     */
    public abstract void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo);

    /**
     * Logs out of the channel
     */
    public abstract void logout(Activity activity, boolean loginNow, boolean showDialog);

    /**
     * Exits the channel
     */
    public abstract void exit(Activity activity);

    /**
     * Features the channel supports
     */
    public abstract FeatureFlags hasSupport();

    /**
     * Creates an order on the Bamboo server; without a logged-in user it starts the login instead
     */
    public void preOrder(final Activity activity, OrderInfo orderInfo, RoleInfo roleInfo, HashMap<String, String> level,
                         final Callback<JsonHelper> callback) {
        // With no logged-in user this starts a login with an empty name and type -1 and fails the
        // caller at once. The caller has to request the order again after login completes.
        if (BambooCore.getInstance().userInfo == null) {
            login(activity, "", -1);
            callback.onFail(-1, activity.getString(BambooStringResources.bamboo_core_sdk_user_empty));
            return;
        }
        // The loading indicator is dismissed in both the success and the failure branch.
        BambooCore.getInstance().getWebViewHelper().showLoadingOnMain(activity);
        BambooApi.createOrder(orderInfo, roleInfo, level, new ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                BambooCore.getInstance().getWebViewHelper().dismissLoading();
                // Only the "data" object of the response reaches the caller.
                JsonHelper jsonObject = new JsonHelper(data).getObject("data");
                // An exception thrown by the caller's handler is logged instead of propagating,
                // since the loading state has already been cleared.
                try {
                    callback.onSuccess(jsonObject);
                } catch (Exception e) {
                    Logger.logUnhandled(e);
                }
            }

            @Override
            public void onFail(int errorCode, String data) {
                Logger.debugWithTag("ChannelInterface", "onFail: " + data);
                BambooCore.getInstance().getWebViewHelper().dismissLoading();
                if (callback != null) {
                    callback.onFail(errorCode, data);
                }
            }
        });
    }

    /**
     * Set roles
     */
    public void setRoleInfo(Activity activity, RoleInfo roleInfo, int level) {

    }

    public void setLanguage(Activity activity, String language) {

    }

    /**
     * Show toast
     */
    public void showToast(Activity activity, final String msg) {
        // A null or empty message is ignored.
        if (msg == null || msg.length() < 1) {
            return;
        }

        // An invalid activity is replaced by the module manager's current activity. If that is
        // also invalid, nothing is shown.
        if (!ActivityUtils.isValid(activity)) {
            activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
            if (!ActivityUtils.isValid(activity)) {
                activity = null;
            }
        }
        if (activity != null) {
            final Activity finalActivity = activity;
            Runnable showToastTask = () -> ToastUtils.show(finalActivity, msg);

            // The toast runs right away on the main thread; otherwise it is posted with
            // runOnUiThread.
            if (WindowUtils.isMainThread()) {
                showToastTask.run();
            } else {
                activity.runOnUiThread(showToastTask);
            }
        }
    }

    /**
     * Sends a TA event
     */
    public void sendEvent(String eventName, JsonHelper json) {
        // Sends the wrapped JSONObject unchanged under the given event name.
        JSONObject jsonObject = json.getJsonObject();
        BambooAnalytics.get().taEvent(eventName, jsonObject);
    }

    /**
     * User center
     */
    public void userCenter(Activity activity) {

    }

    /**
     * Customer service
     */
    public void customServer(Activity activity) {

    }

    /**
     * Visitor upgrade
     */
    public void guestUpgrade(Activity activity) {

    }

    /**
     * Open anti-addiction
     */
    public void showAntiAddictionDialog(Activity activity, DialogCallback callback) {
        BambooCore.getInstance().getWebViewHelper().showVerifyPage(activity, callback);
    }

    /**
     * mode is passed straight to HolidayMonitor.start; loginRecord passes the user's age here.
     * Only onWorkday is handled. It shows the verify page on the current top activity rather than
     * on an activity given by the caller, and does nothing if no valid activity exists.
     */
    public void antiAddiction(int mode, DialogCallback callback) {
        new HolidayMonitor().start(mode, new HolidayMonitor.HolidayListener() {
            @Override
            public void onWorkday() {
                Activity topActivity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
                if (!ActivityUtils.isValid(topActivity)) {
                    return;
                }
                showAntiAddictionDialog(topActivity, callback);
            }
        });
    }

    public void shared(final Activity activity, ShareContent content, ShareCallback callback) {
    }

    /**
     * Enables the floating ball
     */
    public void enableFloatBall(Activity activity, boolean isOpen) {
        // Only stores the flag; subclasses decide what to show.
        this.isShowFloatBall = isOpen;
    }

    public boolean isShowFloatBall() {
        return isShowFloatBall;
    }

    public void showLoading(Activity activity) {
        BambooCore.getInstance().getWebViewHelper().showLoadingOnMain(activity);
    }

    public void querySkuDetail(String[] product_ids, int skuType) {

    }

    /**
     * Used to receive events
     */
    public Object invoke(Activity activity, String eventType, Object... params) {
        // The default returns null for every event type.
        return null;
    }

    /**
     * Tells an absent key (Java null) apart from an explicit JSON null (JSONObject.NULL). Any
     * other value gives its class name, so "is_new": "1" logs as String.
     */
    private String getValueType(Object value) {
        if (value == null) {
            return "null";
        }
        if (value == JSONObject.NULL) {
            return "JSONObject.NULL";
        }
        return value.getClass().getSimpleName();
    }

    /**
     * Invoked when the verify page closes; in loginRecord it closes the app.
     */
    public interface DialogCallback {
        void run();
    }
}
