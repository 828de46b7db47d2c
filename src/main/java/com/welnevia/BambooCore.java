/*
 * Exposes the SDK to the engine bridges as a process-wide singleton. Nearly every call resolves an
 * activity and forwards to one WelneViaBridge delegate. resolve picks the caller's activity, then
 * the one kept by setTopActivity, then SdkManager's top activity. Only initSdk and acceptAgreement
 * load the channel, through loadChannel, so one of them must run with a usable activity before
 * channel features work. The delegate and SDK code report back through the setters here (login
 * record, role, init flags); results for the game leave through WelneVia's listeners.
 */
package com.welnevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welnevia.model.BambooUserInfo;

import app.account.AppConfig;
import app.account.SdkManager;
import app.account.ShareCallback;
import app.account.ShareContent;
import app.cps.DeviceInfo;
import app.sdk.SdkFactory;
import app.ui.PageNavigator;
import bridge.ActivityDelegate;
import bridge.WelneViaBridge;
import log.Logger;
import model.DeviceIdProvider;
import model.OrderInfo;
import model.RoleInfo;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * SDK facade called by the engine bridges (Unity, Cocos, cloud package). Each call goes to the
 * SDK implementation ({@link WelneViaBridge}); results reach the game through {@link WelneVia}.
 * Holds the channel ({@link #bridge}), the logged-in Bamboo user and the SDK state flags.
 * <p>
 * Several calls have two names: the Cocos one and the Unity one (e.g. openAppStore and
 * showQuickLogin). Both do the same.
 */
public class BambooCore {
    private static final String TAG = "BambooCore";

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile BambooCore instance;

    /** The channel, loaded by sdk_channel on the first initSdk or acceptAgreement. */
    public BambooChannelBase bridge;
    /** The logged-in Bamboo user, or null before the login record. */
    public BambooUserInfo userInfo;
    /** Bamboo user id of the logged-in user as text, or null before the login record. */
    public String userId;
    /** Set by the agreement step: whether deep links may be handled. */
    public boolean deepLinkEnabled;

    /**
     * One delegate serves the whole life of the singleton; every forwarding method below shares
     * it.
     */
    private final ActivityDelegate delegate = new WelneViaBridge();

    private PageNavigator webViewHelper;
    private BambooNotification notification;
    private WeakReference<Activity> topActivity;

    /**
     * Can go back to false, unlike initRan, which setInitialized only ever sets.
     */
    private volatile boolean initialized;
    /** Set once SDK init has run in this process; unlike initialized, exit does not clear it. */
    private volatile boolean initRan;
    private volatile boolean agreementState;
    private volatile RoleInfo currentRole;
    /** Server id and role id of the created or entered role, e.g. "s1_1001". */
    private volatile String roleKey;

    private BambooCore() {
    }

    public static BambooCore getInstance() {
        // The outer check skips the lock once the instance exists. The inner check, made under the
        // class lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (BambooCore.class) {
                if (instance == null) {
                    instance = new BambooCore();
                }
            }
        }
        return instance;
    }

    // region State

    public BambooUserInfo getUserInfo() {
        return userInfo;
    }

    /** The Bamboo user id of the logged-in user, or "" when nobody is logged in. */
    public String getUserId() {
        return userId == null ? "" : userId;
    }

    /** The Bamboo open id of the logged-in user, or "". */
    public String getOpenId() {
        return DeviceIdProvider.getOpenId();
    }

    /**
     * The channel's login record succeeded: keeps the user and starts the binding-info write for
     * it.
     *
     * @param accountSourceType account source of the channel user ("" when unknown)
     * @param accountType account type of the channel user ("" when unknown)
     */
    public void onUserLogin(BambooUserInfo info, String accountSourceType, String accountType) {
        // A null record is ignored, so the previous user and id stay in place.
        if (info == null) {
            return;
        }
        userInfo = info;
        // The numeric id is kept as text, e.g. id 1001 becomes "1001", which getUserId then
        // returns instead of "".
        userId = String.valueOf(info.getUserId());
        Logger.info(TAG, "user login, sourceType=" + accountSourceType + ", accountType=" + accountType);
        // WelneVia pairs this id with the user and key stored by setBindingQueryUser to drive the
        // binding-info write.
        WelneVia.getInstance().onBambooUserLogin(info.getUserId());
    }

    /** The role last entered (role report type 2), or null. */
    public RoleInfo getCurrentRole() {
        return currentRole;
    }

    public void setCurrentRole(RoleInfo role) {
        currentRole = role;
    }

    public void setRoleKey(String key) {
        roleKey = key;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean value) {
        initialized = value;
        // Setting true also marks initRan. Setting false clears only initialized, so isFlagSet
        // keeps reporting that init ran.
        if (value) {
            initRan = true;
        }
    }

    /** Whether SDK init already ran in this process (it runs once). */
    public boolean isFlagSet() {
        return initRan;
    }

    public void setAgreementState(boolean accepted) {
        agreementState = accepted;
    }

    /** Keeps the activity to use when a call comes without one. */
    public void setTopActivity(Activity activity) {
        // The weak reference lets a finished activity be collected. Passing null clears the kept
        // one, so resolve falls through to SdkManager.
        topActivity = activity == null ? null : new WeakReference<>(activity);
    }

    /** Core pages: agreement, web pages, loading, anti-addiction tip. */
    public synchronized PageNavigator getWebViewHelper() {
        // Created lazily under the object lock from SdkManager's context at that moment; later
        // calls reuse the same helper.
        if (webViewHelper == null) {
            webViewHelper = new PageNavigator(SdkManager.getInstance().getContext());
        }
        return webViewHelper;
    }

    /** Local notifications; the first call registers their click reporting. */
    public synchronized BambooNotification getNotification() {
        if (notification == null) {
            // Creation under the lock means registerLifecycleCallbacks runs once per process,
            // however many threads call this at the same time.
            notification = new BambooNotification();
            notification.registerLifecycleCallbacks();
        }
        return notification;
    }

    // endregion

    // region Init, agreement, login

    /** Initializes the SDK (channel, analytics, notifications); runs once per process. */
    public void initSdk(Activity activity) {
        // The activity is resolved before the channel is loaded, so the delegate's init runs with
        // the channel in place. If no activity can be found, loadChannel does nothing and the
        // delegate gets null.
        activity = resolve(activity);
        loadChannel(activity);
        delegate.init(activity);
    }

    /**
     * Privacy agreement step. With isShowAgreement the agreement page is shown when it was not
     * accepted before.
     */
    public void acceptAgreement(Activity activity, boolean isShowAgreement) {
        activity = resolve(activity);
        // Same order as initSdk, so whichever of the two runs first loads the channel.
        loadChannel(activity);
        delegate.acceptAgreement(activity, isShowAgreement);
    }

    /** Starts the channel login (Cocos name). */
    public void login(Activity activity, int loginType) {
        delegate.login(resolve(activity), loginType);
    }

    /** Starts the channel login (Unity name). */
    public void loginWithType(Activity activity, int loginType) {
        login(activity, loginType);
    }

    /** Logs out; the two flags go to the channel's logout. */
    public void logout(Activity activity, boolean isLogout, boolean isQuit) {
        delegate.logout(resolve(activity), isLogout, isQuit);
    }

    /**
     * Logs the account out after the user center ended its session (device revoked, session
     * expired, ...). Same as {@link #logout(Activity, boolean, boolean)}.
     */
    public void refreshState(Activity activity, boolean isLogout, boolean isQuit) {
        logout(activity, isLogout, isQuit);
    }

    // endregion

    // region Pay, role, exit

    public void pay(Activity activity, OrderInfo order, RoleInfo role) {
        delegate.pay(resolve(activity), order, role);
    }

    /** Reports the role (type 1 create, 2 enter, 3 upgrade) (Cocos name). */
    public void submitRoleInfo(Activity activity, RoleInfo role, int type) {
        delegate.submitRoleInfo(resolve(activity), role, type);
    }

    /** Reports the role (Unity name). */
    public void updateRoleInfo(Activity activity, RoleInfo role, int type) {
        submitRoleInfo(activity, role, type);
    }

    public void exit(Activity activity) {
        delegate.exit(resolve(activity));
    }

    // endregion

    // region Pages

    public void openUserCenter(Activity activity) {
        delegate.openUserCenter(resolve(activity));
    }

    /** Customer-service page for the logged-in user and entered role (Cocos name). */
    public void openCustomServer(Activity activity) {
        delegate.openCustomServer(resolve(activity));
    }

    /** Unity name of {@link #openCustomServer(Activity)}. */
    public void displayCustomServer(Activity activity) {
        openCustomServer(activity);
    }

    /** Opens the url with the system; the result goes to the open-page listener. */
    public void openPage(Activity activity, int pageType, String url) {
        delegate.openPage(resolve(activity), pageType, url);
    }

    /** Opens this app in the store (Cocos name). */
    public void openAppStore(Activity activity) {
        delegate.openAppStore(resolve(activity));
    }

    /** Unity name of {@link #openAppStore(Activity)}. */
    public void showQuickLogin(Activity activity) {
        openAppStore(activity);
    }

    /** Guest account upgrade (Cocos name). */
    public void guestUpgrade(Activity activity) {
        delegate.guestUpgrade(resolve(activity));
    }

    /** Unity name of {@link #guestUpgrade(Activity)}. */
    public void showPolicy(Activity activity) {
        guestUpgrade(activity);
    }

    /** Account-inherit page (Cocos name). */
    public void accountInherit(Activity activity) {
        delegate.accountInherit(resolve(activity));
    }

    /** Unity name of {@link #accountInherit(Activity)}. */
    public void closeCustomerService(Activity activity) {
        accountInherit(activity);
    }

    /** Screen notch insets; the result goes to the notch listener (Cocos name). */
    public void requestNotch(Activity activity) {
        delegate.requestNotch(resolve(activity));
    }

    /** Unity name of {@link #requestNotch(Activity)}. */
    public void displayForum(Activity activity) {
        requestNotch(activity);
    }

    /** Shows or hides the channel's float ball (Cocos name). */
    public void enableFloatBall(Activity activity, boolean enable) {
        delegate.enableFloatBall(resolve(activity), enable);
    }

    /** Unity name of {@link #enableFloatBall(Activity, boolean)}. */
    public void setFloatShown(Activity activity, boolean enable) {
        enableFloatBall(activity, enable);
    }

    // endregion

    // region SKU, extend, storage

    /** Queries product details; the result goes to the SKU listener (Cocos name). */
    public void querySkuDetails(String[] productIds, int skuType) {
        delegate.querySkuDetails(productIds, skuType);
    }

    /** Unity name of {@link #querySkuDetails(String[], int)}. */
    public void querySkus(String[] productIds, int skuType) {
        querySkuDetails(productIds, skuType);
    }

    /** Extend request by key with JSON data; replies go out as extend data (Cocos name). */
    public void callExtend(Activity activity, String key, String data) {
        delegate.callExtend(resolve(activity), key, data);
    }

    /** Unity name of {@link #callExtend(Activity, String, String)}. */
    public void setUserExtraInfo(Activity activity, String key, String data) {
        callExtend(activity, key, data);
    }

    /** Reads a stored value; it goes to the storage listener (Cocos name). */
    public void getStorage(Activity activity, String key) {
        delegate.getStorage(resolve(activity), key);
    }

    /** Unity name of {@link #getStorage(Activity, String)}. */
    public void openWebUrl(Activity activity, String key) {
        getStorage(activity, key);
    }

    /** Stores a value for the user (or the device when logged out) (Cocos name). */
    public void setStorage(Activity activity, String key, String value) {
        delegate.setStorage(resolve(activity), key, value);
    }

    /** Unity name of {@link #setStorage(Activity, String, String)}. */
    public void submitRoleData(Activity activity, String key, String value) {
        setStorage(activity, key, value);
    }

    // endregion

    // region Share, notifications, language, memory

    public void share(Activity activity, ShareContent content, ShareCallback callback) {
        delegate.share(resolve(activity), content, callback);
    }

    /** Cancels the local notifications with these ids (Cocos name). */
    public void cancelNotifications(Activity activity, List<Integer> ids) {
        delegate.cancelNotifications(resolve(activity), ids);
    }

    /** Unity name of {@link #cancelNotifications(Activity, List)}. */
    public void displayRoleList(Activity activity, List<Integer> ids) {
        cancelNotifications(activity, ids);
    }

    /**
     * Schedules a local notification delayed by the given seconds; a notifyId of 0 or less is
     * ignored (Cocos name).
     */
    public void showNotification(Activity activity, int notifyId, int delaySeconds, String iconPath,
                                 String title, String message) {
        delegate.showNotification(resolve(activity), notifyId, delaySeconds, iconPath, title, message);
    }

    /** Unity name of {@link #showNotification(Activity, int, int, String, String, String)}. */
    public void showAlert(Activity activity, int notifyId, int delaySeconds, String iconPath,
                          String title, String message) {
        showNotification(activity, notifyId, delaySeconds, iconPath, title, message);
    }

    /** Language code: cn, tw, en, indo or thai; another code clears the stored language. */
    public void setLanguage(Context context, String language) {
        // The context goes through as given, with no activity lookup.
        delegate.setLanguage(context, language);
    }

    /** Memory used by this process (total PSS) in MB. */
    public int getProcessMemory(Activity activity) {
        return DeviceInfo.getTotalPssMb();
    }

    // endregion

    // region Activity forwarding

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // These system-callback forwards skip resolve and pass the activity exactly as received.
        delegate.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        delegate.onNewIntent(activity, intent);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
        delegate.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /** The game activity resumed: drops tracked activities that are gone. */
    public void onResume() {
        SdkManager.getInstance().onResume();
    }

    // endregion

    /** The activity given, or, when null, the one set by setTopActivity or else the top one. */
    private Activity resolve(Activity activity) {
        if (activity != null) {
            return activity;
        }
        // Example: after setTopActivity(A), a null call gets A while A is alive. Once A is
        // collected, get() yields null and SdkManager's top activity is used, which may itself be
        // null.
        Activity top = topActivity == null ? null : topActivity.get();
        return top != null ? top : SdkManager.getInstance().getModuleManager().getTopActivity();
    }

    /** Loads the channel named by sdk_channel once; SdkManager.init is a no-op after the first. */
    private synchronized void loadChannel(Activity activity) {
        // The check runs under the object lock, so concurrent initSdk and acceptAgreement load the
        // channel once. A null activity leaves bridge null, so a later call with an activity tries
        // again.
        if (bridge != null || activity == null) {
            return;
        }
        // SdkManager is initialized with the activity before the factory builds the channel.
        SdkManager.getInstance().init(activity);
        // If the factory returns null, bridge stays null and the next initSdk or acceptAgreement
        // tries again.
        bridge = SdkFactory.loadChannelSdk(AppConfig.getInstance().getSdkChannel());
    }
}
