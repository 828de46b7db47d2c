/*
 * Picks and drives the login route for the game SDK: loginWithChannel and autoLogin either verify
 * a cached token, open a login window, or hand off to one of the AccountProvider implementations.
 * Provider results reach the game through wrapCallback, defaultCallback and the listeners on
 * GameSDKImpl. currentAccount holds the provider of the latest login attempt, and logoutAccount
 * reuses it. A cached login is checked by verifyCachedToken, which fills in defaults with
 * fillAccountDefaults and then asks the window manager to finish a "token" login. onLoginComplete,
 * cancelLogin and notifyLoginFailed are the end points that report to the game's login or
 * account-change listener.
 */
package com.renralix.gamesdk.account;

import android.app.Activity;
import android.text.TextUtils;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.common.AccountMatcher;
import com.renralix.gamesdk.common.PrefsStore;
import com.renralix.gamesdk.common.RealNameUtils;
import com.renralix.gamesdk.common.SdkUtils;
import com.renralix.gamesdk.net.AccountApi;
import com.renralix.gamesdk.ui.GameWindowManager;

import app.res2.Callback;
import app.res2.StringRes;

import http.ResponseCallback;

import log.Logger;

import model.AccountRecord;
import model.DeviceIdProvider;
import model.UserInfo;

import app.account.ActivityUtils;
import app.account.AppConfig;
import app.account.SdkManager;

import app.cps.NetworkMonitor;

import java.util.ArrayList;

public class AccountManager {
    /**
     * Kept for the life of the manager and reused both for "Phone_Quick" and for any login type
     * the switch in loginWithAccountType does not match.
     */
    private final PhoneQuickAccount phoneQuickAccount = new PhoneQuickAccount();

    /**
     * Provider of the most recent login attempt. Each provider-based login replaces it, and
     * logoutAccount rebuilds it from the stored login type when it is null.
     */
    AccountProvider currentAccount;
    /**
     * Fallback login type used when no channel or stored type applies. loginWithChannel switches
     * it to "Phone" when the config allows phone login only, and it stays that way for later
     * calls.
     */
    private String loginType = "Phone_Quick";

    /**
     * Created lazily by getTapTapAccount, so the init state inside TapTapAccount is shared between
     * initAccounts, login and logout.
     */
    private AccountProvider tapTapAccount;
    /**
     * Start time in milliseconds of the pending cached-token check; 0 means none is pending. Both
     * outcomes of verifyCachedToken reset it to 0.
     */
    private long lastLoginTime; 
    /**
     * Set when the current login attempt began from the one-key login screen.
     */
    private boolean fromOneKeyLogin;

    /**
     * Shows the guest login window when guest login is enabled, otherwise the phone quick register
     * window. It is used after a cached token is rejected or fails to verify.
     */
    private void refreshGameWindow() {
        if (AppConfig.getInstance().isGuestLogin()) {
            GameSDKImpl.get().getGameWindowManager().showGuestLogin();
        } else {
            GameSDKImpl.get().getGameWindowManager().showPhoneQuickRegister(null);
        }
    }

    /**
     * Callback for logins started by autoLogin, loginWithChannel and the token retry. A provider
     * success goes on to the "third" login through checkRealName, and a failure reopens the login
     * window instead of reaching the game.
     */
    Callback<UserInfo> defaultCallback = new Callback<UserInfo>() {
        @Override
        public void onSuccess(UserInfo userInfo) {
            checkRealName();
        }

        @Override
        public void onFailure(int code, String error) {
            showGameWindow();
        }
    };

    public AccountProvider getAccountInterface() {
        return currentAccount;
    }

    /**
     * 取消登录
     */
    public void cancelLogin() {
        // The result is dropped here; only onLoginComplete uses it, to tell an account switch from
        // a first login.
        GameSDKImpl.get().consumeSwitchPending();
        if (GameSDKImpl.get().loginListener != null) {
            GameSDKImpl.get().loginListener.onCancel();
        }
    }

    public void onLoginComplete(final UserInfo params) {
        // The switch flag is read once, before the windows are torn down, and it picks the
        // listener at the end: accountChangeListener for a switch, loginListener otherwise. A
        // missing listener means nobody is told.
        params.setSwitch(GameSDKImpl.get().consumeSwitchPending());
        Logger.error("Account", "callbackLoginComplete: isSwitch=" + params.isSwitch() + ", mLoginCallback=" + (GameSDKImpl.get().loginListener == null ? "null" : "valid") + ", mSwitchCallback=" + (GameSDKImpl.get().accountChangeListener == null ? "null" : "valid"));
        // Binding info is queried for every completed login. The float ball and welcome message
        // are shown only after the login windows are destroyed.
        BindingInfoQuerier.queryBindingInfo(params);
        GameWindowManager.dismissGuideAsync();
        GameSDKImpl.get().getGameWindowManager().destroy();
        GameSDKImpl.get().showFloatBall();
        GameSDKImpl.get().getGameWindowManager().showWelcomeMessage();

        if (params.isSwitch()) {
            if (GameSDKImpl.get().accountChangeListener != null) {
                GameSDKImpl.get().accountChangeListener.onAccountChanged(params);
            }
        } else {
            if (GameSDKImpl.get().loginListener != null) {
                GameSDKImpl.get().loginListener.onSuccess(params);
            }
        }
    }

    /**
     * A login window closed by the user while nobody is signed in cancels the login. Closing it
     * after a successful login, when the user is already set, notifies nobody.
     */
    public void onWindowClosed() {
        if (GameSDKImpl.get().getCurrentUser() == null) {
            cancelLogin();
        }
    }

    public void setFromOneKeyLogin(boolean fromOneKeyLogin) {
        this.fromOneKeyLogin = fromOneKeyLogin;
    }

    /**
     * Reports a failure straight to the game's loginListener, bypassing any provider callback.
     * wrapCallback calls it for every failed Taptap attempt.
     */
    public void notifyLoginFailed(final int code, final String error) {
        GameSDKImpl.get().consumeSwitchPending();
        if (GameSDKImpl.get().loginListener != null) {
            GameSDKImpl.get().loginListener.onFail(code, error);
        }
    }

    /**
     * Continues a provider login by asking the window manager for a "third" login. Either outcome
     * dismisses the guide. A failure also shows the server message, or a fixed fallback when the
     * message is null or empty, and then reopens the login window.
     */
    private void checkRealName() {
        final GameWindowManager windowManager = GameSDKImpl.get().getGameWindowManager();
        windowManager.loginByType("third", new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                GameWindowManager.dismissGuideAsync();
            }

            @Override
            public void onFailure(int code, String msg) {
                GameWindowManager.dismissGuideAsync();
                if (msg != null && msg.length() > 0) {
                    windowManager.showToastMessage(msg);
                } else {
                    windowManager.showToastMessage("获取实名认证信息失败");
                }
                showGameWindow();
            }
        });
    }

    /**
     * Called from the failures of defaultCallback and checkRealName to put the user back on a
     * login screen.
     */
    public void showGameWindow() {
        if (AppConfig.getInstance().isGuestLogin()) {
            GameSDKImpl.get().getGameWindowManager().showGuestLogin();
        } else {
            GameSDKImpl.get().getGameWindowManager().showPhoneQuickRegister(null);
        }
    }

    /**
     * Forgets the given user locally. An AccountRecord is built from its id, token, login type and
     * name (the account name, else the phone number), and that entry is removed from the recent
     * list. The stored user info and the SDK's current user are then cleared. With null, only the
     * clearing runs.
     */
    private void saveAccountRecord(UserInfo userInfo) {
        if (userInfo != null) {
            AccountRecord record = new AccountRecord();
            record.setUserId(userInfo.getUserId());
            record.setToken(userInfo.getToken());
            record.setLoginType(userInfo.getLoginType());
            String nickname = !TextUtils.isEmpty(userInfo.getAccountName()) ? userInfo.getAccountName() : userInfo.getPhoneNumber();
            record.setDisplayName(nickname);
            PrefsStore.removeRecent(record);
        }
        PrefsStore.clearUserInfo();
        GameSDKImpl.get().setUserInfo(null);
    }

    public void registerListener(PhoneQuickAccount.AuthStateListener listener) {
        // The listeners are held through PhoneQuickAccount's static methods, so they are shared by
        // all AccountManager instances.
        PhoneQuickAccount.addStateListener(listener);
    }

    public void unregisterListener(PhoneQuickAccount.AuthStateListener listener) {
        PhoneQuickAccount.removeStateListener(listener);
    }

    public void setAccountEnabled(boolean enabled) {
        PhoneQuickAccount.setPreLoginReady(enabled);
    }

    private AccountProvider getTapTapAccount() {
        if (tapTapAccount == null) {
            tapTapAccount = new TapTapAccount();
        }
        return tapTapAccount;
    }

    /**
     * The init result is only logged. A failed init leaves TapTapAccount able to start the SDK
     * init again when login calls init.
     */
    private void initTapTapAccount(Activity activity) {
        getTapTapAccount().init(activity, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Logger.info("Account", "TapTapAccount init complete");
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.warn("Account", "TapTapAccount init failed: code=" + code + ", msg=" + msg);
            }
        });
    }

    /**
     * 判断是否为 TapTap 渠道来源
     */
    private boolean isTapTapSource() {
        String sourceChan = AppConfig.getInstance().getSourceChannel();
        // This is a case-sensitive substring match, so "renralix_taptap" counts but "TapTap" does
        // not; a null or empty channel gives false.
        return !TextUtils.isEmpty(sourceChan) && sourceChan.contains("taptap");
    }

    /**
     * 初始化账号模块
     */
    public void initAccounts(Activity activity, Callback<Void> callback) {
        // The TapTap init runs alongside and does not affect callback, which receives only the
        // phone quick init result.
        if (isTapTapSource()) {
            initTapTapAccount(activity);
        }
        phoneQuickAccount.init(activity, callback);
    }

    /**
     * 补充用户信息默认值
     */
    private void fillAccountDefaults(UserInfo userInfo) {
        // Fields missing from the server or cached user are taken from preferences.
        if (TextUtils.isEmpty(userInfo.getPhoneNumber())) {
            userInfo.setPhoneNumber(PrefsStore.getString("phone_number", ""));
        }
        if (TextUtils.isEmpty(userInfo.getLoginType())) {
            userInfo.setLoginType(PrefsStore.getString("login_type", ""));
        }
        // For phone quick logins, the full number becomes the account name when none is set, and
        // then the number is masked. Example: "13812345678" has 11 characters and no "*", so
        // positions 3 to 6 become "****", giving "138****5678" for both the display and stored
        // phone number. A number shorter than 11 or already masked is left as is.
        if ("Phone_Quick".equals(userInfo.getLoginType())) {
            String phoneNumber = userInfo.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.contains("*") && TextUtils.isEmpty(userInfo.getAccountName())) {
                userInfo.setAccountName(phoneNumber);
            }
            StringBuilder number = new StringBuilder(phoneNumber != null ? phoneNumber : "");
            if (number.length() >= 11 && !phoneNumber.contains("*")) {
                number.replace(3, 7, "****");
                userInfo.setDisplayPhone(number.toString());
                userInfo.setPhoneNumber(number.toString());
            }
        }
        // The stored real-name flag can only turn false into true. A stored age is used only when
        // the age is below 1, and it defaults to -1 when nothing is stored.
        if (!userInfo.isRealNameAuth()) {
            userInfo.setRealNameAuth(PrefsStore.getBoolean("real_auth", false));
        }
        if (userInfo.getAge() < 1) {
            userInfo.setAge(PrefsStore.getInt("user_age", -1));
        }
    }

    /**
     * 验证缓存的 token 并刷新登录状态
     */
    private void verifyCachedToken(final String token, final UserInfo cached) {
        // The guide is shown before the request, and every branch below dismisses it.
        GameWindowManager.showGuideOnMainThread();
        AccountApi.validateLogin(token, new ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                // Clearing the time ends the 1500 ms throttle in loginWithChannel as soon as the
                // server answers.
                lastLoginTime = 0;
                UserInfo freshInfo = SdkUtils.parseUserInfo(data);
                // If the token now resolves to another user, the local login state is wiped and
                // the login window reopens instead of signing that user in.
                if (!AccountMatcher.matchesUser(cached, freshInfo)) {
                    Logger.warn("Account", "Cached token identity mismatch. Clear local login state.");
                    saveAccountRecord(cached);
                    GameWindowManager.dismissGuideAsync();
                    GameSDKImpl.get().getGameWindowManager().showToastMessage("账号信息已变更，请重新登录");
                    refreshGameWindow();
                    return;
                }
                // The server data lacks the local login type, and its token may be empty, so both
                // are carried over from the cached user before the raw data replaces the stored
                // user info.
                freshInfo.setLoginType(cached.getLoginType());
                if (TextUtils.isEmpty(freshInfo.getToken())) {
                    freshInfo.setToken(token);
                }
                PrefsStore.putString("user_info", data);
                RealNameUtils.restoreRealNameState();
                fillAccountDefaults(freshInfo);
                RealNameUtils.applyRealAuthFromJson(freshInfo, data);
                GameSDKImpl.get().setUserInfo(freshInfo);
                GameSDKImpl.get().getGameWindowManager().loginByType("token", new Callback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        GameWindowManager.dismissGuideAsync();
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        GameWindowManager.dismissGuideAsync();
                        // When token login fails, login is retried with the stored login type,
                        // or with this.loginType when none is stored. This only happens when an
                        // activity is on top.
                        String loginTypeCache = PrefsStore.getString("login_type", "");
                        if (loginTypeCache == null || loginTypeCache.length() == 0) {
                            // Falls back to the manager's login type, which is "Phone_Quick"
                            // unless phone-only mode has switched it to "Phone".
                            loginTypeCache = loginType;
                        }
                        if (ActivityUtils.hasTopActivity()) {
                            Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
                            loginWithAccountType(activity, loginTypeCache, defaultCallback);
                        }
                    }
                });
            }

            @Override
            public void onFail(int code, String error) {
                lastLoginTime = 0;
                // Only code 100001 clears the cached user and its recent entry. Other failures
                // keep the cache, so a later call can try the token again.
                if (code == 100001) {
                    saveAccountRecord(cached);
                }
                GameWindowManager.dismissGuideAsync();
                refreshGameWindow();
            }
        });
    }

    /**
     * 自动登录：无当前账号且有最近账号时先展示最近账号
     */
    public void autoLogin(Activity activity, String channel) {
        UserInfo currentUser = GameSDKImpl.get().getCurrentUser();
        String savedUserInfo = PrefsStore.getString("user_info", "");
        // The recent-account window opens only when there is no current user, no stored user info,
        // showRecentAccount is on and at least one recent record exists. An error while reading
        // the records is logged and falls through to the channel login.
        if (currentUser == null && savedUserInfo.isEmpty() && AppConfig.getInstance().showRecentAccount) {
            try {
                ArrayList<AccountRecord> records = PrefsStore.getRecentAccounts();
                if (records != null && records.size() > 0) {
                    loginWithAccountType(activity, "Recent_Account", defaultCallback);
                    return;
                }
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
        loginWithChannel(activity, channel);
    }

    /**
     * 按渠道尝试免密登录
     */
    public void loginWithChannel(Activity activity, String loginTypeParam) {
        String cachedDeviceId = PrefsStore.getString("cached_device_id", "");
        String currentDeviceId = DeviceIdProvider.getDeviceId();
        Logger.info("Account", "Checking Device ID for Replay Attack Defense. Cached: " + cachedDeviceId + ", Current: " + currentDeviceId);
        
        // A stored device id that differs from the current one ends the session and starts a fresh
        // login with the fallback type. If either id is empty, the check is skipped.
        if (!TextUtils.isEmpty(cachedDeviceId) && !TextUtils.isEmpty(currentDeviceId) && !cachedDeviceId.equals(currentDeviceId)) {
            Logger.warn("Account", "Device ID mismatch! Cached: " + cachedDeviceId + ", Current: " + currentDeviceId + ". Possible replay attack. Force Re-login.");
            GameSDKImpl.get().clearSession();
            
            loginWithAccountType(activity, this.loginType, defaultCallback);
            return;
        } else {
            Logger.info("Account", "Device ID check passed or skipped (one is empty).");
        }
        
        // Phone-only mode turns off guest and password login and sets both this call and later
        // fallbacks to "Phone", so the stored login type is not consulted.
        if (AppConfig.getInstance().isOnlyPhoneLogin()) {
            AppConfig.getInstance().setGuestLogin(false);
            AppConfig.getInstance().setPasswordLogin(false);
            loginTypeParam = "Phone";
            this.loginType = "Phone";
        }
        
        // An empty parameter falls back to the stored login type. If that is empty too and the
        // activity is valid, the fallback type starts a fresh login.
        String targetChannel = TextUtils.isEmpty(loginTypeParam) ? PrefsStore.getString("login_type", "") : loginTypeParam;
        if (TextUtils.isEmpty(targetChannel) && ActivityUtils.isActivityValid(activity)) {
            loginWithAccountType(activity, this.loginType, defaultCallback);
            return;
        }
        // A blocked channel clears the stored user info and continues with an empty channel, which
        // takes the cached-token path below.
        if (SdkUtils.isBlockedChannel(targetChannel)) {
            Logger.warn("Account", "Channel mismatch detected (LoginType: " + targetChannel + ", SourceChannel: " + AppConfig.getInstance().getSourceChannel() + "). Clearing user data.");
            PrefsStore.clearUserInfo();
            targetChannel = "";
        }
        
        // Taptap, HaoYouKuaiBao and WeiXin go straight to their provider when the activity is
        // valid. Any other type, or any type with an invalid activity, first tries the in-memory
        // token and then the token in the stored user info.
        if ((!"Taptap".equals(targetChannel) && !"HaoYouKuaiBao".equals(targetChannel) && !"WeiXin".equals(targetChannel)) || !ActivityUtils.isActivityValid(activity)) {
            UserInfo currentUser = GameSDKImpl.get().getCurrentUser();
            String token = currentUser != null ? currentUser.getToken() : null;
            if (TextUtils.isEmpty(token)) {
                String savedInfo = PrefsStore.getString("user_info", "");
                if (!TextUtils.isEmpty(savedInfo)) {
                    UserInfo parsedUser = SdkUtils.parseUserInfo(savedInfo);
                    token = parsedUser.getToken();
                    currentUser = parsedUser;
                    fillAccountDefaults(currentUser);
                }
            }
            if (!TextUtils.isEmpty(token)) {
                // A call made within 1500 ms of a token check that is still waiting for its answer
                // only logs a warning. For example, a call 1000 ms after the first is dropped,
                // while one at 1600 ms starts a new check. Either way, the method returns without
                // a fresh login.
                if (lastLoginTime != 0 && System.currentTimeMillis() - lastLoginTime < 1500L) {
                    Logger.warn("Account", "登录太频繁");
                } else {
                    lastLoginTime = System.currentTimeMillis();
                    verifyCachedToken(token, currentUser);
                }
                return;
            }
            // No token was found in memory or in storage, so a fresh login starts with the
            // fallback type.
            loginWithAccountType(activity, this.loginType, defaultCallback);
        } else {
            loginWithAccountType(activity, targetChannel, defaultCallback);
        }
    }

    /**
     * 根据账号类型发起登录
     */
    public void loginWithAccountType(Activity activity, String accountType, Callback<UserInfo> callback) {
        Logger.info("Account", "Login Type: " + accountType);
        // Taptap attempts get the wrapCallback failure handling, which also notifies the game's
        // loginListener.
        final boolean wasTapTap = "Taptap".equals(accountType);
        // accountType must not be null, because a switch on a null String throws
        // NullPointerException. "Recent_Account", "Phone" and "Password" only open a window and
        // return without calling callback. Guest, WeiXin, HaoYouKuaiBao and QQ get a new provider
        // on each call, while phone quick and Taptap reuse their instances.
        switch (accountType) {
            case "Phone_Quick":
                currentAccount = phoneQuickAccount;
                break;
            case "Recent_Account":
                GameSDKImpl.get().getGameWindowManager().showRegisterWindow();
                return;
            case "Phone":
                GameSDKImpl.get().getGameWindowManager().showPhoneQuickRegister(null);
                return;
            case "Password":
                GameSDKImpl.get().getGameWindowManager().showAccountLogin();
                return;
            case "Guest":
                currentAccount = new GuestLogin();
                break;
            case "WeiXin":
                currentAccount = new WeChatLogin();
                break;
            case "HaoYouKuaiBao":
                currentAccount = new KuaibaoAccount();
                break;
            case "QQ":
                currentAccount = new QqAccount();
                break;
            case "Taptap":
                currentAccount = getTapTapAccount();
                break;
            default:
                currentAccount = phoneQuickAccount;
                Logger.info("Account", "未匹配登录类型，使用手机号一键登录");
                break;
        }
        final Activity activity2 = activity;
        // Without network, the attempt fails at once with code -1 and the connection message; by
        // then currentAccount already points at the new provider.
        if (!NetworkMonitor.isNetworkAvailable()) {
            GameSDKImpl.get().getGameWindowManager().showToastResource(StringRes.renralix_game_sdk_net_net_conn);
            wrapCallback(callback, wasTapTap).onFailure(-1, activity.getString(StringRes.renralix_game_sdk_net_net_conn));
            return;
        }
        final Callback<UserInfo> wrapped = wrapCallback(callback, wasTapTap);
        // Login starts only after init succeeds. An init failure goes to the same wrapped
        // callback.
        currentAccount.init(activity, new Callback<Void>() {
            @Override
            public void onSuccess(Void params) {
                currentAccount.login(activity2, wrapped);
            }

            @Override
            public void onFailure(int code, String error) {
                wrapped.onFailure(code, error);
            }
        });
    }

    /**
     * 退出账号
     */
    public void logoutAccount(final Activity activity, final Callback<Void> callback) {
        // With no current provider, one is rebuilt from the stored login type. Only Taptap and
        // HaoYouKuaiBao are handled; other types have no provider to log out of and succeed at
        // once, and a failed init is reported as the failure.
        if (currentAccount != null) {
            currentAccount.logout(activity, callback);
        } else {
            String loginTypeCache = PrefsStore.getString("login_type", "");
            AccountProvider resolved;
            switch (loginTypeCache) {
                case "Taptap":
                    resolved = getTapTapAccount();
                    break;
                case "HaoYouKuaiBao":
                    resolved = new KuaibaoAccount();
                    break;
                default:
                    resolved = null;
                    break;
            }
            currentAccount = resolved;
            AccountProvider logoutProvider = currentAccount;
            if (logoutProvider != null) {
                logoutProvider.init(activity, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void params) {
                        currentAccount.logout(activity, callback);
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        callback.onFailure(code, error);
                    }
                });
            } else {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * 手机号快捷登录
     */
    public void loginWithPhoneQuick(Activity activity, Callback<UserInfo> callback) {
        loginWithAccountType(activity, "Phone_Quick", callback);
    }

    /**
     * 显示手机登录窗口
     */
    public void showPhoneLogin(Activity activity) {
        GameSDKImpl.get().getGameWindowManager().showPhoneQuickRegister(null);
    }

    /**
     * Only Taptap attempts are wrapped; success passes through unchanged. On failure, the caller's
     * callback is called unless it is defaultCallback, so the login window is not reopened, and
     * then notifyLoginFailed always informs the game's loginListener.
     */
    private Callback<UserInfo> wrapCallback(final Callback<UserInfo> callback, final boolean clearLoginState) {
        if (!clearLoginState) {
            return callback;
        }
        return new Callback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                callback.onSuccess(userInfo);
            }

            @Override
            public void onFailure(int code, String error) {
                if (callback != defaultCallback) {
                    callback.onFailure(code, error);
                }
                notifyLoginFailed(code, error);
            }
        };
    }
}
