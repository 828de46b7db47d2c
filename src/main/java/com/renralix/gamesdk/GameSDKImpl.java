/*
 * Singleton that holds the SDK's session state and runs its account, payment, float-ball and exit
 * flows. `init` stores the contexts, the event callback and the window manager; `acceptAgreement`
 * must succeed or fail before `login` will do anything, and `pay` needs a current user. Logout
 * either clears local state at once or opens a confirm window, keeping the `clearRecent` choice in
 * `logoutPending` until `consumeLogoutPending` reads it. `performLogout` and `clearSession` both
 * end with `setUserInfo(null)`, which also clears session cookies.
 */
package com.renralix.gamesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import app.account.ActivityUtils;
import app.account.AppConfig;
import app.account.JsonResultCallback;
import app.account.LoginCallback;
import app.account.ResultCallback;
import app.account.SdkManager;
import app.cps.JsonHelper;
import app.cps.ToastUtils;
import app.cps.WindowUtils;
import app.crashlog.ErrorReporter;
import app.pay.PaymentInfo;
import app.pay.PaymentManager;
import app.res2.Callback;
import app.res2.StringRes;
import app.usercenter.CookieCleaner;

import com.renralix.gamesdk.RenralixSdk.AccountChangeListener;
import com.renralix.gamesdk.RenralixSdk.LoginListener;
import com.renralix.gamesdk.RenralixSdk.LogoutListener;
import com.renralix.gamesdk.RenralixSdk.PayListener;
import com.renralix.gamesdk.account.AccountManager;
import com.renralix.gamesdk.anti.AddictionChecker;
import com.renralix.gamesdk.anti.AntiAddictionManager;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;
import com.renralix.gamesdk.ui.FloatBall;
import com.renralix.gamesdk.ui.GameWindowManager;

import log.Logger;

import model.AccountRecord;
import model.DataBean;
import model.DeviceIdProvider;
import model.PayError;
import model.PayParams;
import model.PayResult;
import model.UserInfo;

import org.json.JSONObject;

public class GameSDKImpl {

    /**
     * Volatile so the double-checked locking in `get` never hands out a partly built instance.
     */
    private static volatile GameSDKImpl instance;
    private static final Object lock = new Object();

    /**
     * Null means no one is logged in; `pay`, `openPaymentPanel` and `logoutWithConfirm` branch on
     * it.
     */
    private UserInfo currentUser;
    private Context appContext;
    private AccountManager accountManager;
    private GameWindowManager gameWindowManager;
    private FloatBall floatBall;
    private boolean initialized = false;
    /**
     * Gate for `login`; set by `acceptAgreement` whichever way account setup ends.
     */
    private boolean agreementAccepted;
    private boolean floatBallEnabled = true;
    /**
     * Remembers whether the recent-account entry should be removed while the logout confirm window
     * is open; `performLogout` resets it.
     */
    private boolean logoutPending = false;
    /**
     * Set while a login started by the SDK itself after a logout (an account switch) is in
     * progress; its user is then reported as isSwitch.
     */
    private boolean switchPending = false;

    public LogoutListener logoutListener;
    public LoginListener loginListener;
    public AccountChangeListener accountChangeListener;

    /**
     * Static so the static `trackEvent` can reach it; set by `init`, and events are dropped while
     * it is null.
     */
    public static JsonResultCallback sdkCallback;

    private GameSDKImpl() {
    }

    public static GameSDKImpl get() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GameSDKImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the order passed back with a `PayError` when payment is refused. The second field
     * uses the message, or the title when the message is empty: message "" and title "gem60" give
     * "gem60" for both.
     */
    private PayResult buildPayOrder(DataBean data, PayParams payParams) {
        String title = data.getMessage();
        if(TextUtils.isEmpty(title)) {
            title = data.getTitle();
        }
        PayResult order = new PayResult(
                data.getTitle(),
                title,
                "",
                data.getUrl(),
                data.getImageUrl(),
                data.getCancelText(),
                payParams.getNotifyUrl(),
                payParams.getOrderNo(),
                data.getDuration()
        );
        return order;

    }

    /**
     * Removes the current user's entry from the stored recent accounts. It reads `currentUser`, so
     * `performLogout` must call it before `setUserInfo(null)`, or nothing is removed.
     */
    private void clearRecentAccount() {
        try {
            UserInfo info = currentUser;
            if (info == null) return;

            AccountRecord record = new AccountRecord();
            record.setUserId(info.getUserId());
            record.setToken(info.getToken());
            record.setUserName(info.getUserName());
            record.setPhone(info.getPhone());
            // A non-empty mobile number wins over the nickname, matching the key the entry was
            // saved with.
            record.setNickname(!TextUtils.isEmpty(info.getMobile()) ? info.getMobile() : info.getNickname());

            PrefsStore.removeRecent(record);
        } catch (Exception e) {
            Logger.error("GameSDKImpl", "removeCurrentRecentAccount failed: " + e.getMessage());
        }
    }

    /**
     * Forwards an analytics event to the host's callback; a null or empty `params` becomes an
     * empty JSON object, so the host never gets null.
     */
    public static void trackEvent(String event, JsonHelper params) {
        if (sdkCallback != null && event != null && event.length()>0) {
            if (params == null || params.isEmpty()) {
                sdkCallback.onResult(event, new JSONObject());
            } else {
                sdkCallback.onResult(event, params.getJsonObject());
            }
        }
    }

    public void setUserInfo(UserInfo userInfo) {
        this.currentUser = userInfo;
        if (userInfo == null) {
            CookieCleaner.clearSession();
        }
    }

    /**
     * Shows the float ball only when both the runtime switch and the remote config allow it, on
     * the current top activity. An existing ball is reused rather than rebuilt.
     */
    public void showFloatBall() {
        if (!floatBallEnabled) return;
        AppConfig config = AppConfig.getInstance();
        if (!config.isFloatBallEnabled()) return;
        Logger.info("GameSDKImpl", "showFloatBall");

        SdkManager sdkManager = SdkManager.getInstance();
        Activity activity = sdkManager.getModuleManager().getTopActivity();
        if (ActivityUtils.isActivityValid(activity)) {
            if (floatBall == null) {
                floatBall = new FloatBall(activity);
            }
            floatBall.showBall();
        }
    }

    /**
     * Refuses with code -1 when no one is logged in; otherwise opens the window manager's login
     * fragment with the pay listener.
     */
    public void openPaymentPanel(Activity activity, PayListener listener) {
        if (getCurrentUser() == null) {
            listener.onFail(-1, "请先登录");
            return;
        }
        gameWindowManager.showLoginFragment(activity, listener);
    }

    public void init(final Activity activity, String channelVia, final JsonResultCallback callback) {
        Logger.info("RenralixSDKCN", "INIT Version:1.0.136");
        // Only the first call takes effect; `exitGame` clears `initialized` so a later call runs
        // again.
        if (initialized) return;
        appContext = activity.getApplicationContext();
        SdkUtils.appContext = activity.getApplicationContext();
        sdkCallback = callback;
        gameWindowManager = new GameWindowManager();
        initialized = true;
        AccountApi.doNothing();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Always hides the ball; enabling it again only takes effect at the next `showFloatBall`.
     */
    public void setFloatBallEnabled(boolean enabled) {
        floatBallEnabled = enabled;
        hideFloatBall();
    }

    /**
     * An empty channel falls back to the last stored "login_type". The tick event is sent before
     * any check, so it is sent even when login goes no further.
     */
    public void login(final Activity activity, String loginChannel) {
        Logger.info("GameSDKImpl", "Login IsInit:" + initialized + " UserInfo:" + currentUser + " IsAcceptAgreement:" + agreementAccepted);
        if (TextUtils.isEmpty(loginChannel)) {
            loginChannel = PrefsStore.getString("login_type", "");
        }
        JsonHelper eventParams = new JsonHelper();
        eventParams.putString("login_type", loginChannel);
        eventParams.putBoolean("is_init", initialized);
        trackEvent("renralix_account_tick", eventParams);

        // Not being initialized is only logged; the flow continues to the agreement check.
        if(!initialized) {
            Logger.error("GameSDKImpl", "还未初始化");
        }

        if(!agreementAccepted) {
            Logger.error("GameSDKImpl", "还未同意协调");
            return;
        }

        accountManager.autoLogin(activity, loginChannel);
    }

    /**
     * Logs out at once when `force` is false or there is no user in memory or in storage;
     * otherwise it shows the confirm window. A blocked login channel turns `force` off, so that
     * user is logged out without being asked.
     */
    public void logoutWithConfirm(final Activity activity, boolean force, final boolean clearRecent) {
        Logger.info("GameSDKImpl", "logout ");
        String type = PrefsStore.getString("login_type", "");
        if (SdkUtils.isBlockedChannel(type)) {
            Logger.warn("GameSDKImpl", "Logout: Channel mismatch detected (LoginType: " + type + 
                ", SourceChannel: " + AppConfig.getInstance().getSourceChannel() + "). Force clear without confirm.");
            force = false;
        }

        if (!force || (currentUser == null && TextUtils.isEmpty(PrefsStore.getString("user_info", "")))) {
            performLogout(activity, clearRecent);
            ToastUtils.showToast(activity, activity.getString(StringRes.renralix_game_sdk_logout_success));
            if (getLogoutListener() != null) {
                getLogoutListener().onSuccess();
            }
            return;
        }
        logoutPending = clearRecent;
        gameWindowManager.showLogoutWindow(activity, logoutListener);
    }

    /**
     * Starts the login that follows an account switch the SDK offers (real-name page, health tip).
     * The new user goes to the account-change listener instead of the login listener.
     */
    public void loginAsSwitch(Activity activity) {
        switchPending = true;
        login(activity, "");
    }

    /**
     * Returns whether the login that just ended was an account switch, and resets the flag.
     */
    public boolean consumeSwitchPending() {
        boolean pending = switchPending;
        switchPending = false;
        return pending;
    }

    public void exitGame(final Activity activity, final ResultCallback<Void> callback) {
        Logger.info("GameSDKImpl", "exit");
        // The process is closed only after the verify window succeeds; on error the caller is told
        // and the game keeps running.
        gameWindowManager.showAccountVerify(activity, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The state is cleared and the callback runs before `closeApp`, so the caller can
                // still act before the app goes.
                gameWindowManager = null;
                initialized = false;
                if (callback != null) {
                    callback.onSuccess(null);
                }
                WindowUtils.closeApp(activity);
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onError(errorCode, msg);
                }
            }
        });
    }

    public void performLogout(Activity activity) {
        performLogout(activity, false);
    }

    /**
     * Local state is cleared right away without waiting for the server logout, whose result is
     * ignored.
     */
    public void performLogout(Activity activity, final boolean clearRecentAccount) {
        getAccount().logoutAccount(activity, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
            }
        });

        if (clearRecentAccount) {
            clearRecentAccount();
        }

        // Only the stored user info is removed here, unlike `clearSession`, which wipes all stored
        // prefs.
        PrefsStore.clearUserInfo();
        get().hideFloatBall();
        AntiAddictionManager.release();
        setUserInfo(null);
        logoutPending = false;
    }

    public void hideFloatBall() {
        Logger.info("GameSDKImpl", "hideFloatBall");
        if (floatBall != null) {
            floatBall.dismiss();
            floatBall = null;
        }
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setLogoutListener(LogoutListener listener) {
        logoutListener = listener;
    }

    public void setAccountChangeListener(AccountChangeListener listener) {
        accountChangeListener = listener;
    }

    public LogoutListener getLogoutListener() {
        return logoutListener;
    }

    /**
     * A null context is ignored. The application context is cast to `Application` for the payment
     * manager.
     */
    public void initAnalytics(Context context, LoginCallback callback) {
        if(context == null) return;

        PaymentManager.getInstance().init((Application) context.getApplicationContext());
        PaymentManager.getInstance().initSdk(context, callback);
    }

    /**
     * Sets up accounts and then opens the login gate. The flag is set on failure too, so a failed
     * setup still lets `login` proceed, and the error goes to the caller.
     */
    public void acceptAgreement(final Activity activity, final ResultCallback<Void> callback) {
        AccountManager account = getAccount();
        account.initAccounts(activity, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                agreementAccepted = true;
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                agreementAccepted = true;
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * A refusal is reported through `onSuccess` with a `PayError`: code 80 when no one is logged
     * in (login is started too) and code 101 when the user has not passed real-name checks, unless
     * `AddictionChecker.mockOther` is set. Otherwise it fills a `PaymentInfo` from `data` and
     * `payParams` and hands it to the payment manager.
     */
    public void pay(Activity activity, DataBean data, PayParams payParams, LoginCallback payCallback) {
        Logger.info("GameSDKImpl", "pay " + data + " mUserInfo:" + currentUser);
        if (currentUser == null) {
            login(activity, "");
            payCallback.onSuccess(buildPayOrder(data, payParams), new PayError(80, SdkUtils.getStringById(StringRes.renralix_game_sdk_please_login)));
            return;
        }

        Logger.error("GameSDKImpl", "pay: " + currentUser.isRealNameVerified() + "  " + currentUser.getAgeStatus() + " " +  AddictionChecker.mockOther);
        if (!currentUser.isRealNameVerified()) {
            if(!AddictionChecker.mockOther) {
                payCallback.onSuccess(buildPayOrder(data, payParams), new PayError(101, SdkUtils.getStringById(StringRes.renralix_game_sdk_not_auth)));
                AntiAddictionManager.startCheck(null);
                return;
            }
        }

        PaymentManager manager = PaymentManager.getInstance();
        manager.init(activity.getApplication());

        PaymentInfo paymentInfo = new PaymentInfo();
        // A non-numeric channel app id or user id throws here; it is logged and reported, those
        // two fields stay unset, and the payment still goes ahead.
        try {
            paymentInfo.setChannelType(Integer.parseInt(AppConfig.getInstance().getChannelAppId()));
            paymentInfo.setQuantity(Integer.parseInt(getCurrentUser().getUserId()));
        }catch (Exception e) {
            Logger.logUnhandled(e);
            ErrorReporter.reportException("RenralixSDKCN", "GamesdkImpl_pay", e);
        }
        paymentInfo.setProductDesc(AppConfig.getInstance().getChannelAppId());
        paymentInfo.setAttach(data.getUrl());
        paymentInfo.setItemName(data.getConfirmText());
        paymentInfo.setDescription(data.getCancelText());
        paymentInfo.setExtraInfo(DeviceIdProvider.getDeviceId());
        paymentInfo.setCpOrderId(data.getTitle());
        // Same message-or-title fallback as `buildPayOrder`, so the refused order and the real
        // order carry the same product id.
        String productId = data.getMessage();
        if(TextUtils.isEmpty(productId)) {
            productId = data.getTitle();
        }
        paymentInfo.setProductId(productId);
        paymentInfo.setMoney(data.getDuration());
        paymentInfo.setSign(data.getPayload());
        paymentInfo.setServerId(data.getCount());
        paymentInfo.setProductType(data.getCode());
        paymentInfo.setReturnUrl(payParams.getReturnUrl());
        paymentInfo.setNotifyUrl(payParams.getNotifyUrl());
        paymentInfo.setOrderNo(payParams.getOrderNo());
        paymentInfo.setExtra(payParams.getExtra());
        paymentInfo.setCreateTime(data.getStatus());
        paymentInfo.setPayUrl(data.getToken());

        manager.pay(activity, paymentInfo, payCallback);
    }

    /**
     * Wipes all stored prefs and the anti-addiction state without calling the server logout or
     * hiding the float ball.
     */
    public void clearSession() {
        PrefsStore.clearAll();
        AntiAddictionManager.release();

        setUserInfo(null);
    }

    public UserInfo getCurrentUser() {
        if (currentUser != null) return currentUser;
        return null;
    }

    /**
     * Created lazily; `login` reads the field directly, so it stays null there until `getAccount`
     * has been called, for example by `acceptAgreement`.
     */
    public AccountManager getAccount() {
        if (accountManager == null) {
            accountManager = new AccountManager();
        }
        return accountManager;
    }

    public Context getAppContext() {
        return appContext;
    }

    public GameWindowManager getGameWindowManager() {
        return gameWindowManager;
    }

    /**
     * Returns the `clearRecent` choice saved by `logoutWithConfirm` and resets it, so a second
     * read gives false.
     */
    public boolean consumeLogoutPending() {
        boolean pending = logoutPending;
        logoutPending = false;
        return pending;
    }
}
