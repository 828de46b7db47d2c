/*
 * Connects a Unity game to a native Android account, payment, share and analytics SDK in both
 * directions. Calls from Unity go through public wrappers that post work to the main thread via
 * MainThreadGuard, check that the Activity is still alive, and then call BambooCore or
 * BambooAnalytics. Results come back through a set of listener objects built by ListenerRegistry;
 * initOnMainThread registers them with WelneVia, and they turn each outcome into a named message
 * for UnityMessenger. UnityMessenger delivers a message only after setGameObjectName has supplied
 * a non-empty target. Because of that, init results and agreement acceptance that arrive earlier
 * are held in fields and replayed later, and destroy undoes the registration.
 */
package com.mibelix.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welnevia.BambooAnalytics;
import com.welnevia.BambooCore;
import com.welnevia.WelneVia;

import app.account.ShareCallback;
import app.account.ShareContent;
import app.torrimex.TorriMexController;
import app.torrimex.DownloadBatchBridge;
import app.torrimex.Listener;
import app.cps.JsonHelper;
import log.Logger;
import mobiledata.MobileDataDownloader;
import model.OrderInfo;
import model.PayResponse;
import model.RoleInfo;
import model.UserInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import callback.AccountBindCallback;
import callback.BackDownCallback;
import callback.Callback;
import callback.ConfigProvider;
import callback.EventSink;
import callback.ExitCallback;
import callback.LoginCallback;
import callback.LogoutCallback;
import callback.NotchCallback;
import callback.NotificationCallback;
import callback.OpenPageCallback;
import listener.PayCallback;
import callback.StorageCallback;
import callback.SwitchCallback;

/**
 * One instance owns one messenger, one listener registry and one downloader. Unity-facing state
 * such as the target object name, the buffered init result and the pending callback lives here and
 * is read by the nested classes through static accessors.
 */
public class UnityBridge {
    private static final String TAG = "BambooUnityBridge";

    /**
     * Built in the constructor around the chosen sink; every outgoing message, from wrappers and
     * listeners alike, passes through it.
     */
    private final UnityMessenger messenger;
    /**
     * Holds one instance of each SDK listener, created once per bridge, so the object registered
     * with WelneVia is the same one exposed in the public fields.
     */
    private final ListenerRegistry listenerRegistry;
    /**
     * Forwards the download progress, completion and error payloads straight to Unity; cancelled
     * in destroy.
     */
    private final MobileDataDownloader downloadManager;
    
    /**
     * Buffered init outcome: 0 means nothing pending, 1 means a success arrived before a target
     * was set, and -1 means a failure arrived before a target was set. Only InitListener2 writes
     * it, and setGameObjectName reads it and clears it.
     */
    private int initState = 0;
    /**
     * The failure code from the SDK, kept only while initState is -1 so setGameObjectName can
     * report it under the "msg" key.
     */
    private String initError = "";
    /**
     * Unity object that receives every message; while it is null or empty, dispatch drops all
     * outgoing messages.
     */
    private String gameObjectName;
    /**
     * Set by setAgreementAccepted and cleared as soon as sendPendingAgreement manages to deliver
     * "acceptAgreement", so each acceptance is sent at most once.
     */
    private boolean agreementAccepted = false;
    /**
     * Run after every pay outcome (success, cancel or failure). It is never cleared here, so it
     * keeps running for later payments until setPendingCallback replaces it.
     */
    private Runnable pendingCallback;
    /**
     * Bound to the main looper, so SDK calls posted through it run on the UI thread whatever
     * thread Unity calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wraps mainHandler so that destroy can remove every action posted through it that has not run
     * yet.
     */
    private final MainThreadGuard mainThreadGuard = new MainThreadGuard(mainHandler);

    /**
     * Public copies of the registry's listener instances. initOnMainThread hands these same
     * objects to WelneVia, and the share helpers pass shareListener on each share call.
     */
    public final ConfigProvider initListener;
    public final LoginCallback loginListener;
    public final SwitchCallback switchAccountListener;
    public final LogoutCallback logoutListener;
    public final PayCallback payListener;
    public final ExitCallback exitListener;
    public final BackDownCallback backDownListener;
    public final OpenPageCallback openPageListener;
    public final AccountBindCallback guestUpgradeListener;
    public final Callback<String> skuQueryListener;
    public final NotchCallback notchListener;
    public final EventSink extendNativeListener;
    public final StorageCallback storageListener;
    public final Callback<Void> agreementListener;
    public final NotificationCallback notificationListener;
    public final ShareCallback shareListener;

    /**
     * Uses the default UnityMessageSender as the delivery sink.
     */
    public UnityBridge() {
        this(new UnityMessageSender());
    }

    /**
     * A null sink falls back to a new UnityMessageSender, so messenger never holds a null sender.
     * The messenger must exist before the registry, because every listener sends through it.
     */
    public UnityBridge(UnityMessageSink sink) {
        UnityMessageSink resolvedSink = sink != null ? sink : new UnityMessageSender();
        messenger = new UnityMessenger(this, resolvedSink);
        listenerRegistry = new ListenerRegistry(this, messenger);
        initListener = listenerRegistry.getInitListener();
        loginListener = listenerRegistry.getLoginListener();
        switchAccountListener = listenerRegistry.getSwitchAccountListener();
        logoutListener = listenerRegistry.getLogoutListener();
        payListener = listenerRegistry.getPayListener();
        exitListener = listenerRegistry.getExitListener();
        backDownListener = listenerRegistry.getBackDownListener();
        openPageListener = listenerRegistry.getOpenPageListener();
        guestUpgradeListener = listenerRegistry.getGuestUpgradeListener();
        skuQueryListener = listenerRegistry.getSkuQueryListener();
        notchListener = listenerRegistry.getNotchListener();
        extendNativeListener = listenerRegistry.getExtendNativeListener();
        storageListener = listenerRegistry.getStorageListener();
        agreementListener = listenerRegistry.getAgreementListener();
        notificationListener = listenerRegistry.getNotificationListener();
        shareListener = listenerRegistry.getShareListener();
        // Only the string-payload callbacks reach Unity, each under its own method name; the two
        // BatchProgress callbacks do nothing. The controller config is built with intervalMs 200,
        // retryCount 5 and enabled true.
        downloadManager = new MobileDataDownloader(new Listener() {
            @Override
            public void onProgressUpdated(String id, DownloadBatchBridge.BatchProgress progress) {
            }

            @Override
            public void onProgress(String payload) {
                Logger.debugWithTag(TAG, "onDownloadProgress: " + payload);
                sendMessage("onDownloadProgress", payload);
            }

            @Override
            public void onCompleted(String payload) {
                Logger.debugWithTag(TAG, "onDownloadCompleted: " + payload);
                sendMessage("onDownloadCompleted", payload);
            }

            @Override
            public void onError(String payload) {
                Logger.error(TAG, "onDownloadError: " + payload);
                sendMessage("onDownloadError", payload);
            }

            @Override
            public void onCompletedWithProgress(String id, DownloadBatchBridge.BatchProgress progress) {
            }
        }, new TorriMexController.Config().intervalMs(200L).retryCount(5).enabled(true));
    }

    /**
     * Also used by the downloader callbacks and by the replay paths. Like every send, it is
     * silently dropped until a game object name is set.
     */
    public void sendMessage(String methodName, String message) {
        UnityMessenger.send(messenger, methodName, message);
    }

    /**
     * Each public wrapper follows the same pattern: log the Unity entry point, post to the main
     * thread, and call the private helper only if the Activity is still alive when the post runs.
     * Nothing is returned to Unity directly; any result arrives later through a listener.
     */
    public void login(final Activity activity, final int type) {
        runOnMainThreadSafe(activity, () -> {
            loginWithType(type, activity);
        });
    }

    /**
     * Posts a call to logout, which passes true as the second argument to BambooCore.logout, while
     * logoutQuietly passes false; the third argument is false in both cases.
     */
    public void logoutFromUi(final Activity activity) {
        runOnMainThreadSafe(activity, () -> {
            logout(activity);
        });
    }

    public void logoutQuietly(final Activity activity) {
        runOnMainThreadSafe(activity, () -> {
            logoutSilently(activity);
        });
    }

    public void shareDefaultAsync(final Activity activity) {
        runOnMainThreadSafe(activity, () -> shareDefault(activity));
    }

    public void shareTextAsync(final Activity activity, final String title, final String content) {
        // Argument order changes here: the Unity signature is (title, content), but shareText
        // takes (content, title, activity).
        runOnMainThreadSafe(activity, () -> shareText(content, title, activity));
    }

    public void shareImageAsync(final Activity activity, final String title, final String path) {
        // A null path makes shareImage return without calling the SDK, so shareListener never
        // fires and Unity gets no reply for that request.
        runOnMainThreadSafe(activity, () -> shareImage(path, title, activity));
    }

    public void shareFileAsync(final Activity activity, final String title, final String path) {
        runOnMainThreadSafe(activity, () -> shareFile(path, title, activity));
    }

    public void shareLinkAsync(final Activity activity, final String url, final String title, final String thumbnail) {
        // Unity passes (url, title, thumbnail), while shareLink expects (url, cover, title), so
        // thumbnail and title swap places in the call.
        runOnMainThreadSafe(activity, () -> shareLink(url, thumbnail, title, activity));
    }

    public void showAlertAsync(final Activity activity, final int type, final int animResId, final String title, final String content, final String confirmBtnText) {
        runOnMainThreadSafe(activity, () -> showAlert(activity, type, animResId, title, content, confirmBtnText));
    }

    public void trackEventAsync(final Activity activity, final String eventName, final String eventJson) {
        // The Unity order is (eventName, eventJson), but trackEvent takes the JSON first and the
        // name second.
        runOnMainThreadSafe(activity, () -> trackEvent(eventJson, eventName));
    }

    public void trackUserAddAsync(final Activity activity, final String jsonString) {
        runOnMainThreadSafe(activity, () -> trackUserAdd(jsonString));
    }

    public void trackUserAppendAsync(final Activity activity, final String jsonString) {
        runOnMainThreadSafe(activity, () -> trackUserAppend(jsonString));
    }

    public void trackUserDeleteAsync(final Activity activity) {
        // trackUserDelete is static and takes no arguments, so a method reference stands in for a
        // lambda.
        runOnMainThreadSafe(activity, UnityBridge::trackUserDelete);
    }

    public void trackUserSetAsync(final Activity activity, final String jsonString) {
        runOnMainThreadSafe(activity, () -> trackUserSet(jsonString));
    }

    public void trackUserSetOnceAsync(final Activity activity, final String jsonString) {
        runOnMainThreadSafe(activity, () -> trackUserSetOnce(jsonString));
    }

    public void trackUserUniqAppendAsync(final Activity activity, final String jsonString) {
        runOnMainThreadSafe(activity, () -> trackUserUniqAppend(jsonString));
    }

    public void trackUserUnsetAsync(final Activity activity, final String propertyName) {
        runOnMainThreadSafe(activity, () -> trackUserUnset(propertyName));
    }

    public void updateRoleInfoAsync(final Activity activity, final RoleInfo roleInfo, final int reportRole) {
        runOnMainThreadSafe(activity, () -> updateRoleInfo(activity, roleInfo, reportRole));
    }

    public void openUserCenterAsync(final Activity activity) {
        runOnMainThreadSafe(activity, () -> openUserCenter(activity));
    }

    public void openQuickLogin(final Activity activity) {
        runOnMainThreadSafe(activity, () -> showQuickLogin(activity));
    }

    /**
     * The roleTypes array is copied into a list before posting, so later changes to the array by
     * the caller do not affect what is shown. For example, {1, 3} becomes [1, 3], and an empty
     * array posts an empty list.
     */
    public void openRoleList(final Activity activity, final int[] roleTypes) {
        // A null array returns early, before runOnMainThreadSafe, so nothing is posted and no
        // trace line is logged.
        if (roleTypes == null) {
            return;
        }
        // A raw list filled with boxed Integers, since displayRoleList takes an ArrayList.
        final ArrayList roleTypeList = new ArrayList();
        for (int roleType : roleTypes) {
            roleTypeList.add(roleType);
        }
        runOnMainThreadSafe(activity, () -> {
            showRoleList(activity, roleTypeList);
        });
    }

    public void openCustomServer(final Activity activity) {
        runOnMainThreadSafe(activity, () -> showCustomServer(activity));
    }

    public void requestNotch(final Activity activity) {
        runOnMainThreadSafe(activity, () -> showNotch(activity));
    }

    public void openPageRequest(final Activity activity, final int pageType, final String pageName) {
        runOnMainThreadSafe(activity, () -> openPage(activity, pageType, pageName));
    }

    /**
     * The outcome comes back through payListener, which also runs pendingCallback after notifying
     * Unity.
     */
    public void payAsync(final Activity activity, final OrderInfo orderInfo, final RoleInfo roleInfo) {
        runOnMainThreadSafe(activity, () -> pay(activity, orderInfo, roleInfo));
    }

    public void toggleFloat(final Activity activity, final boolean visible) {
        runOnMainThreadSafe(activity, () -> setFloatVisible(activity, visible));
    }

    public void requestAccountInherit(final Activity activity) {
        runOnMainThreadSafe(activity, () -> showAccountInherit(activity));
    }

    /**
     * The skus array is captured by reference, not copied, so changes made before the post runs
     * will be seen by querySkus.
     */
    public void querySkusAsync(final Activity activity, final String[] skus) {
        runOnMainThreadSafe(activity, () -> querySkus(skus));
    }

    /**
     * The process is killed after the relaunch, so no further messages reach Unity from this
     * instance.
     */
    public void restartApp(final Activity activity) {
        runOnMainThreadSafe(activity, () -> restartGame(activity));
    }

    public void exitApp(final Activity activity) {
        runOnMainThreadSafe(activity, () -> exitGame(activity));
    }

    /**
     * Undoes what initOnMainThread set up. Unposted actions are dropped first so none of them runs
     * against a torn-down SDK, then downloads are cancelled and each WelneVia listener setter used
     * during init is reset to null.
     */
    public void destroy() {
        // Removes only the actions still queued on this bridge's handler; an action that is
        // already running finishes.
        mainThreadGuard.removeAll();
        downloadManager.cancel();
        // Clearing these references means later SDK callbacks no longer reach this bridge's
        // listeners or the Unity object.
        WelneVia.getInstance().setInitCallback(null);
        WelneVia.getInstance().setLoginListener(null);
        WelneVia.getInstance().setRoleListener(null);
        WelneVia.getInstance().setLogoutListener(null);
        WelneVia.getInstance().setPaymentListener(null);
        WelneVia.getInstance().setInitListener(null);
        WelneVia.getInstance().setDeviceListener(null);
        WelneVia.getInstance().setPluginListener(null);
        WelneVia.getInstance().setAnalyticsListener(null);
        WelneVia.getInstance().setStringCallback(null);
        WelneVia.getInstance().setNotchListener(null);
        WelneVia.getInstance().setExtendsListener(null);
        WelneVia.getInstance().setOrderListener(null);
        WelneVia.getInstance().setReadyCallback(null);
        WelneVia.getInstance().setNotifyListener(null);
    }

    // Posts the action to the main thread and runs it only if the activity is still alive.
    public void runOnMainThreadSafe(final Activity activity, final Runnable action) {
        // Runs synchronously on the calling thread, before the post, so findCallerName still sees
        // the public wrapper on the stack.
        logUnityCall();
        // The alive check runs when the action executes, not now, so an Activity that finishes
        // between post and execution causes the action to be skipped.
        mainThreadGuard.postIfAlive(activity, this::isActivityAlive, action);
    }

    public void setUserExtraAsync(final Activity activity, final String key, final String value) {
        runOnMainThreadSafe(activity, () -> setUserExtra(activity, key, value));
    }

    public void trackEventJsonAsync(final Activity activity, final String eventJson) {
        runOnMainThreadSafe(activity, () -> trackEventJson(eventJson));
    }

    public void openWebPageAsync(final Activity activity, final String url) {
        runOnMainThreadSafe(activity, () -> openWebPage(activity, url));
    }

    public void setLanguageAsync(final Activity activity, final String language) {
        runOnMainThreadSafe(activity, () -> setLanguage(activity, language));
    }

    public void requestGuestUpgrade(final Activity activity) {
        runOnMainThreadSafe(activity, () -> showGuestUpgrade(activity));
    }

    /**
     * Stores a single callback, replacing any earlier one; passing null stops the callback from
     * running after pay results.
     */
    public void setPendingCallback(Runnable callback) {
        pendingCallback = callback;
    }

    public void submitRoleDataAsync(final Activity activity, final String param1, final String param2) {
        runOnMainThreadSafe(activity, () -> submitRoleData(activity, param1, param2));
    }

    /**
     * Logged at error level, presumably so the line always appears in the log; the real work runs
     * later on the main thread.
     */
    public void init(Activity activity) {
        Logger.error(TAG, "init called");
        runOnMainThreadSafe(activity, () -> initOnMainThread(activity));
    }

    /**
     * If a game object is already set, acceptance is sent at once; otherwise it waits until
     * setGameObjectName calls sendPendingAgreement.
     */
    public void setAgreementAccepted(boolean accepted) {
        this.agreementAccepted = accepted;
        sendPendingAgreement();
    }

    /**
     * Unity calls this to name its receiving object. It first flushes any pending agreement, then
     * replays an init result that was buffered because no target existed when the SDK reported it.
     */
    public void setGameObjectName(String name) {
        gameObjectName = name;
        sendPendingAgreement();
        Logger.debugWithTag(TAG, "gameObjectName=" + name);
        Logger.debugWithTag(TAG, "initState " + initState);
        // Deliver an init result that arrived before Unity registered its game object
        if (initState != 0) {
            if (initState == 1) {
                // The replayed success carries "{}" as its payload, while the direct path in
                // InitListener2.onSuccess sends an empty string.
                sendMessage("onInitSuccess", new JSONObject().toString());
            } else if (initState == -1) {
                // The replayed failure wraps the stored code as {"msg": code}, while the direct
                // path in InitListener2.onFail sends the bare code.
                JsonHelper failure = new JsonHelper();
                failure.putString("msg", this.initError);
                sendMessage("onInitFailed", failure.toString());
            }
        }
        // Reset whether or not anything was sent, so a buffered result is replayed at most once.
        // If the name given is empty, dispatch drops the replay and the result is still cleared.
        initState = 0;
    }

    /**
     * Listeners must be registered before initSdk, so the init callback and any early events reach
     * this bridge. Each setter receives the registry instance stored in the matching public field.
     */
    private void initOnMainThread(Activity activity) {
        Logger.error(TAG, "init running on main thread");
        WelneVia.getInstance().setInitCallback(this.initListener);
        WelneVia.getInstance().setLoginListener(this.loginListener);
        WelneVia.getInstance().setLogoutListener(this.logoutListener);
        WelneVia.getInstance().setPaymentListener(this.payListener);
        // setInitListener receives the exit listener here, and destroy resets the same setter.
        WelneVia.getInstance().setInitListener(this.exitListener);
        WelneVia.getInstance().setRoleListener(this.switchAccountListener);
        WelneVia.getInstance().setPluginListener(this.openPageListener);
        WelneVia.getInstance().setDeviceListener(this.backDownListener);
        WelneVia.getInstance().setNotchListener(this.notchListener);
        WelneVia.getInstance().setAnalyticsListener(this.guestUpgradeListener);
        WelneVia.getInstance().setStringCallback(this.skuQueryListener);
        WelneVia.getInstance().setExtendsListener(this.extendNativeListener);
        WelneVia.getInstance().setOrderListener(this.storageListener);
        WelneVia.getInstance().setReadyCallback(this.agreementListener);
        WelneVia.getInstance().setNotifyListener(this.notificationListener);
        // Starts SDK init; the outcome returns on initListener, which sends it to Unity or buffers
        // it.
        BambooCore.getInstance().initSdk(activity);
    }

    private static void loginWithType(final int loginType, final Activity activity) {
        Logger.debugWithTag(TAG, "login type: " + loginType);
        BambooCore.getInstance().loginWithType(activity, loginType);
    }

    private static void logout(Activity activity) {
        Logger.debugWithTag(TAG, "logout");
        // Both logout helpers pass false as the third argument; this one passes true as the
        // second, and logoutSilently passes false.
        BambooCore.getInstance().logout(activity, true, false);
    }

    private static void logoutSilently(Activity activity) {
        BambooCore.getInstance().logout(activity, false, false);
    }

    private void shareDefault(Activity activity) {
        // Builds the SDK's default share content with no title or payload from Unity.
        final ShareContent shareContent = ShareContent.builder().setDefault().build();
        BambooCore.getInstance().share(activity, shareContent, shareListener);
    }

    private void shareText(String content, String title, Activity activity) {
        final ShareContent.TextContent textContent = new ShareContent.TextContent();
        textContent.setContent(content);
        final ShareContent shareContent = ShareContent.builder().setTitle(title).setText(textContent).build();
        BambooCore.getInstance().share(activity, shareContent, shareListener);
    }

    private void shareImage(String path, String title, Activity activity) {
        // Shares only when a path is given; the title may still be null and is passed through as
        // is.
        if (null != path) {
            final ShareContent.Builder shareContentBuilder = ShareContent.builder().setTitle(title);
            final ShareContent.ImageContent imageContent = new ShareContent.ImageContent();
            imageContent.setPath(path);
            shareContentBuilder.setImage(imageContent);
            final ShareContent shareContent = shareContentBuilder.build();
            BambooCore.getInstance().share(activity, shareContent, shareListener);
        }
    }

    private void shareFile(String path, String title, Activity activity) {
        if (null != path) {
            final ShareContent.Builder shareContentBuilder = ShareContent.builder().setTitle(title);
            final ShareContent.FileContent fileContent = new ShareContent.FileContent();
            fileContent.setPath(path);
            shareContentBuilder.setFile(fileContent);
            final ShareContent shareContent = shareContentBuilder.build();
            BambooCore.getInstance().share(activity, shareContent, shareListener);
        }
    }

    private void shareLink(String url, String cover, String title, Activity activity) {
        final ShareContent.LinkContent linkContent = new ShareContent.LinkContent();
        linkContent.setUrl(url);
        linkContent.setThumbnail(cover);
        final ShareContent shareContent = ShareContent.builder().setTitle(title).setLink(linkContent).build();
        BambooCore.getInstance().share(activity, shareContent, shareListener);
    }

    /**
     * All arguments go to BambooCore.showAlert unchanged; no result listener is attached here.
     */
    private static void showAlert(Activity activity, int dialogType, int animResId, String title, String content, String buttonText) {
        BambooCore.getInstance().showAlert(activity, dialogType, animResId, title, content, buttonText);
    }

    private static void showQuickLogin(Activity activity) {
        BambooCore.getInstance().showQuickLogin(activity);
    }

    /**
     * Calls BambooCore.showPolicy; any result reaches Unity through whatever listener the SDK uses
     * for it.
     */
    private static void showGuestUpgrade(Activity activity) {
        BambooCore.getInstance().showPolicy(activity);
    }

    private static void openWebPage(Activity activity, String pageUrl) {
        BambooCore.getInstance().openWebUrl(activity, pageUrl);
    }

    private static void openPage(Activity activity, int plugin, String param) {
        Logger.debugWithTag(TAG, "open page");
        BambooCore.getInstance().openPage(activity, plugin, param);
    }

    private static void showCustomServer(Activity activity) {
        Logger.debugWithTag(TAG, "open custom server");
        BambooCore.getInstance().displayCustomServer(activity);
    }

    /**
     * Calls BambooCore.displayForum. Notch insets reach Unity only if the SDK reports them through
     * notchListener.
     */
    private static void showNotch(Activity activity) {
        BambooCore.getInstance().displayForum(activity);
    }

    private static void showRoleList(Activity activity, ArrayList roles) {
        BambooCore.getInstance().displayRoleList(activity, roles);
    }

    private static void setFloatVisible(Activity activity, boolean show) {
        BambooCore.getInstance().setFloatShown(activity, show);
    }

    /**
     * Calls BambooCore.closeCustomerService with the Activity and nothing else.
     */
    private static void showAccountInherit(Activity activity) {
        BambooCore.getInstance().closeCustomerService(activity);
    }

    private static void updateRoleInfo(final Activity activity, RoleInfo roleInfo, int reportRole) {
        Logger.debugWithTag(TAG, "update role info");
        BambooCore.getInstance().updateRoleInfo(activity, roleInfo, reportRole);
    }

    private static void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        Logger.debugWithTag(TAG, "pay");
        BambooCore.getInstance().pay(activity, orderInfo, roleInfo);
    }

    /**
     * The JSON string is parsed by JsonHelper and the resulting object is sent as the event's
     * properties under eventName.
     */
    private static void trackEvent(String propertiesJson, String eventName) {
        JsonHelper jsonHelper = new JsonHelper(propertiesJson);
        BambooAnalytics.get().taEvent(eventName, jsonHelper.getJsonObject());
    }

    private static void setUserExtra(Activity activity, String propertyName, String propertyValue) {
        BambooCore.getInstance().setUserExtraInfo(activity, propertyName, propertyValue);
    }

    /**
     * Despite its name, this helper sets analytics super properties from the parsed JSON rather
     * than logging an event.
     */
    private static void trackEventJson(String jsonString) {
        JsonHelper jsonHelper = new JsonHelper(jsonString);
        BambooAnalytics.get().setSuperProperties(jsonHelper.getJsonObject());
    }

    /**
     * Relaunches the app's own launch activity and then ends the current process, so the game
     * restarts from a fresh process.
     */
    private static void restartGame(Activity activity) {
        Logger.debugWithTag(TAG, "MSG_RESTART_GAME");
        Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        // A raw flag value is added to the launch intent before it is started.
        intent.addFlags(67108864);
        // The start request must be made before killProcess; otherwise nothing would relaunch the
        // app.
        activity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void exitGame(Activity activity) {
        Logger.debugWithTag(TAG, "exit");
        BambooCore.getInstance().exit(activity);
    }

    private static void setLanguage(Activity activity, String language) {
        Logger.debugWithTag(TAG, "MSG_SET_LANG");
        BambooCore.getInstance().setLanguage(activity, language);
    }

    /**
     * Passes a fixed 0 as the second argument; results arrive on skuQueryListener.
     */
    private static void querySkus(String[] param) {
        BambooCore.getInstance().querySkus(param, 0);
    }

    private static void submitRoleData(Activity activity, String param1, String param2) {
        BambooCore.getInstance().submitRoleData(activity, param1, param2);
    }

    /**
     * Each user-profile helper logs its input, parses it with JsonHelper and forwards the JSON
     * object to the matching BambooAnalytics user operation.
     */
    private static void trackUserAdd(String jsonString) {
        Logger.info(TAG, "taUserAdd: "+jsonString);
        JsonHelper jsonHelper = new JsonHelper(jsonString);
        BambooAnalytics.get().userAdd(jsonHelper.getJsonObject());
    }

    private static void trackUserAppend(String jsonString) {
        Logger.info(TAG, "taUserAppend: "+jsonString);
        JsonHelper jsonHelper = new JsonHelper(jsonString);
        BambooAnalytics.get().userAppend(jsonHelper.getJsonObject());
    }

    /**
     * Takes no input; the whole call is handed to BambooAnalytics.userDelete.
     */
    private static void trackUserDelete() {
        Logger.info(TAG, "taUserDelete");
        BambooAnalytics.get().userDelete();
    }

    private static void trackUserSet(String jsonString) {
        Logger.info(TAG, "taUserSet: "+jsonString);
        JsonHelper jsonHelper = new JsonHelper(jsonString);
        BambooAnalytics.get().userSet(jsonHelper.getJsonObject());
    }

    private static void trackUserSetOnce(String jsonString) {
        Logger.info(TAG, "taUserSetOnce: "+jsonString);
        JsonHelper jsonHelper = new JsonHelper(jsonString);
        BambooAnalytics.get().userSetOnce(jsonHelper.getJsonObject());
    }

    private static void trackUserUniqAppend(String jsonString) {
        Logger.info(TAG, "taUserUniqAppend: "+jsonString);
        JsonHelper jsonHelper = new JsonHelper(jsonString);
        BambooAnalytics.get().userUniqAppend(jsonHelper.getJsonObject());
    }

    /**
     * Sends only the property name, with no JSON parsing.
     */
    private static void trackUserUnset(String propertyName) {
        Logger.info(TAG, "taUserUnset: "+propertyName);
        BambooAnalytics.get().userUnSet(propertyName);
    }

    private static void openUserCenter(Activity activity) {
        Logger.debugWithTag(TAG, "open user center");
        BambooCore.getInstance().openUserCenter(activity);
    }

    /**
     * Logs which public wrapper Unity called, as found by scanning the stack.
     */
    private void logUnityCall() {
        String methodName = findCallerName();
        Logger.info("BambooUnityTrace", ">>>> [Unity -> Android] call=" + methodName);
    }

    /**
     * Finds the first UnityBridge frame below runOnMainThreadSafe that is not a lambda. For a call
     * to login, the bridge frames run findCallerName, logUnityCall, runOnMainThreadSafe, login, so
     * the scan skips the first two, sets the flag at runOnMainThreadSafe and returns "login".
     */
    private String findCallerName() {
        final String bridgeClassName = UnityBridge.class.getName();

        // Element 0 is the innermost frame, so the scan walks outward from this method towards the
        // original caller.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean foundBridgeFrame = false;

        // Frames from other classes, including VM and Unity frames, are skipped by the class-name
        // check.
        for (StackTraceElement element : stackTrace) {
            String className = element.getClassName();
            if (!bridgeClassName.equals(className)) {
                continue;
            }

            String methodName = element.getMethodName();

            // 排除 runOnMainThreadSafe 本身
            if ("runOnMainThreadSafe".equals(methodName)) {
                foundBridgeFrame = true;
                continue;
            }

            // runOnMainThreadSafe 后面的第一个方法，就是真正的 Unity 入口
            if (foundBridgeFrame) {
                // 过滤 Java lambda 噪音
                if (methodName.startsWith("lambda$")) {
                    continue;
                }
                // Returns only after the flag is set, so frames above runOnMainThreadSafe, such as
                // this method and logUnityCall, are never returned.
                return methodName;
            }
        }
        // Returned when no bridge method called runOnMainThreadSafe, for example when outside code
        // calls it directly.
        return "unknown";
    }

    /**
     * False for a null Activity, or for one that is finishing or destroyed; only a live Activity
     * lets a posted action run.
     */
    private boolean isActivityAlive(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            return !activity.isDestroyed();
        }
        return false;
    }

    // Sends a pending agreement acceptance once Unity's game object is known.
    private void sendPendingAgreement() {
        // Needs both a pending acceptance and a non-empty target; if either is missing, nothing is
        // sent and the flag stays as it is.
        if (this.agreementAccepted && !TextUtils.isEmpty(this.gameObjectName)) {
            sendMessage("acceptAgreement", "true");
            this.agreementAccepted = false;
        }
    }

    /**
     * Static accessors through which the nested registry and messenger read and write this
     * bridge's private state.
     */
    static String getGameObjectName(UnityBridge bridge) {
        return bridge.gameObjectName;
    }

    static Runnable getPendingCallback(UnityBridge bridge) {
        return bridge.pendingCallback;
    }

    /**
     * Called only by InitListener2 when an init result arrives before the game object name is set.
     */
    static void setInitState(UnityBridge bridge, int state) {
        bridge.initState = state;
    }

    static void setInitError(UnityBridge bridge, String error) {
        bridge.initError = error;
    }

    /**
     * Builds one listener per SDK callback type. Each inner listener reaches the messenger, and
     * sometimes the bridge, through ListenerRegistry.this, and converts SDK results into message
     * names and JSON or plain-string payloads.
     */
    private static class ListenerRegistry {
        private final UnityBridge bridge;
        private final UnityMessenger messenger;
        /**
         * The listeners are created when the registry is constructed, so the getters always return
         * the same non-null instances.
         */
        private final ConfigProvider initListenerImpl = new InitListener2();
        private final LoginCallback loginListenerImpl = new LoginListener();
        private final SwitchCallback switchAccountListenerImpl = new SwitchAccountListener();
        private final LogoutCallback logoutListenerImpl = new LogoutListener();
        private final PayCallback payListenerImpl = new PayListener();
        private final ExitCallback exitListenerImpl = new ExitListener();
        private final BackDownCallback backDownListenerImpl = new BackDownListener();
        private final OpenPageCallback openPageListenerImpl = new OpenPageListener();
        private final AccountBindCallback guestUpgradeListenerImpl = new GuestUpgradeListener();
        private final Callback<String> skuQueryListenerImpl = new SkuQueryListener();
        private final NotchCallback notchListenerImpl = new NotchListener();
        private final EventSink extendNativeListenerImpl = new ExtendNativeListener();
        private final StorageCallback storageListenerImpl = new StorageListener();
        private final Callback<Void> agreementListenerImpl = new AgreementListener();
        private final NotificationCallback notificationListenerImpl = new NotificationListener();
        private final ShareCallback shareListenerImpl = new ShareListener();

        private ListenerRegistry(UnityBridge bridge, UnityMessenger messenger) {
            this.bridge = bridge;
            this.messenger = messenger;
        }

        /**
         * Static helpers that the inner listener classes use to reach the shared bridge and
         * messenger.
         */
        static UnityBridge getBridge(ListenerRegistry registry) {
            return registry.bridge;
        }

        static UnityMessenger getMessenger(ListenerRegistry registry) {
            return registry.messenger;
        }

        /**
         * Plain getters; the bridge constructor copies each one into its public field.
         */
        ConfigProvider getInitListener() {
            return initListenerImpl;
        }

        LoginCallback getLoginListener() {
            return loginListenerImpl;
        }

        SwitchCallback getSwitchAccountListener() {
            return switchAccountListenerImpl;
        }

        LogoutCallback getLogoutListener() {
            return logoutListenerImpl;
        }

        PayCallback getPayListener() {
            return payListenerImpl;
        }

        ExitCallback getExitListener() {
            return exitListenerImpl;
        }

        BackDownCallback getBackDownListener() {
            return backDownListenerImpl;
        }

        OpenPageCallback getOpenPageListener() {
            return openPageListenerImpl;
        }

        AccountBindCallback getGuestUpgradeListener() {
            return guestUpgradeListenerImpl;
        }

        Callback<String> getSkuQueryListener() {
            return skuQueryListenerImpl;
        }

        NotchCallback getNotchListener() {
            return notchListenerImpl;
        }

        EventSink getExtendNativeListener() {
            return extendNativeListenerImpl;
        }

        StorageCallback getStorageListener() {
            return storageListenerImpl;
        }

        Callback<Void> getAgreementListener() {
            return agreementListenerImpl;
        }

        NotificationCallback getNotificationListener() {
            return notificationListenerImpl;
        }

        ShareCallback getShareListener() {
            return shareListenerImpl;
        }

        /**
         * Sends the init outcome straight away if Unity has named its object; otherwise it records
         * the outcome on the bridge so setGameObjectName can replay it.
         */
        private class InitListener2 implements ConfigProvider {
            public void onSuccess() {
                // Checked first because dispatch would drop the message when no name is set, which
                // would lose the result.
                if (!TextUtils.isEmpty(UnityBridge.getGameObjectName(ListenerRegistry.getBridge(ListenerRegistry.this)))) {
                    UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onInitSuccess", "");
                    return;
                }
                // Buffered as 1; setGameObjectName later sends onInitSuccess with "{}".
                UnityBridge.setInitState(ListenerRegistry.getBridge(ListenerRegistry.this), 1);
            }

            /**
             * Only the code is sent or stored; msg is not forwarded to Unity.
             */
            public void onFail(String code, String msg) {
                if (!TextUtils.isEmpty(UnityBridge.getGameObjectName(ListenerRegistry.getBridge(ListenerRegistry.this)))) {
                    UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onInitFailed", code);
                    return;
                }
                // The error must be stored before the state, so a replay at state -1 reads the
                // matching code.
                UnityBridge.setInitError(ListenerRegistry.getBridge(ListenerRegistry.this), code);
                UnityBridge.setInitState(ListenerRegistry.getBridge(ListenerRegistry.this), -1);
            }
        }

        /**
         * Logs the outcome and forwards it using the event name and payload built by LoginResults,
         * so the JSON format is defined there.
         */
        private class LoginListener implements LoginCallback {
            public void onSuccess(UserInfo userInfo) {
                // Calls userInfo.toString(), so a null userInfo would throw here before anything
                // is sent.
                Logger.error(TAG, "BridgeLoginListener onSuccess called: " + userInfo.toString());
                Logger.debugWithTag(TAG, "unity login onSuccess is_guest " + userInfo.isGuest());
                LoginResult result = LoginResults.success(userInfo);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), result.getEventName(), result.getPayload());
            }

            public void onFail(int code, String message) {
                Logger.debugWithTag(TAG, "onLoginFailed:" + message);
                LoginResult result = LoginResults.failed(message);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), result.getEventName(), result.getPayload());
            }

            public void onCancel() {
                Logger.debugWithTag(TAG, "onLoginCancel");
                LoginResult result = LoginResults.cancel();
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), result.getEventName(), result.getPayload());
            }
        }

        /**
         * Sends a JSON object describing the new account on success, code and msg on failure, and
         * an empty payload on cancel.
         */
        private class SwitchAccountListener implements SwitchCallback {
            public void onSuccess(UserInfo userInfo) {
                Logger.debugWithTag(TAG, "切换账号成功");
                JsonHelper result = new JsonHelper();
                // Name, token, open id and channel user id are replaced by "" when null; userId
                // and the second token field are put as they are.
                result.putString("userName", UnityMessenger.valueOrEmpty(ListenerRegistry.getMessenger(ListenerRegistry.this), userInfo.getUserName()));
                result.putString("userId", userInfo.getUserId());
                result.putString("userToken", UnityMessenger.valueOrEmpty(ListenerRegistry.getMessenger(ListenerRegistry.this), userInfo.getToken()));
                // "uid" and "userId" hold the same value, as do "userToken" and "token" when the
                // token is non-null.
                result.putString("uid", userInfo.getUserId());
                result.putString("open_id", UnityMessenger.valueOrEmpty(ListenerRegistry.getMessenger(ListenerRegistry.this), userInfo.getOpenId()));
                result.putBoolean("is_guest", userInfo.isGuest());
                result.putString("channel_user_id", UnityMessenger.valueOrEmpty(ListenerRegistry.getMessenger(ListenerRegistry.this), userInfo.getChannelUserId()));
                result.putString("token", userInfo.getToken());
                result.putInt("age", userInfo.getAge());
                result.putString("msg", "success");
                // Read from BambooCore's current userInfo, not from the callback argument; any
                // exception while reading, such as a missing userInfo, sends false.
                try {
                    result.putBoolean("is_white", BambooCore.getInstance().userInfo.isWhite());
                } catch (Exception e) {
                    result.putBoolean("is_white", false);
                }
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSwitchAccountSuccess", result.toString());
            }

            public void onFail(int code, String message) {
                JsonHelper result = new JsonHelper();
                result.putInt("code", code);
                result.putString("msg", message);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSwitchAccountFailed", result.toString());
            }

            public void onCancel() {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSwitchAccountCancel", "");
            }
        }

        /**
         * Success sends the literal "success"; failure sends only the code string.
         */
        private class LogoutListener implements LogoutCallback {
            public void onSuccess() {
                Logger.debugWithTag(TAG, "onLogoutSuccess");
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onLogoutSuccess", "success");
            }

            public void onFail(String code, String msg) {
                Logger.debugWithTag(TAG, "onLogoutFailed:" + code);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onLogoutFailed", code);
            }
        }

        /**
         * Every outcome sends a JSON object with the same four keys (orderId, cpOrderId, extra,
         * message) and then runs the bridge's pending callback.
         */
        private class PayListener implements PayCallback {
            public void onSuccess(String orderId, String cpOrderId, String message) {
                JsonHelper result = new JsonHelper();
                result.putString("orderId", orderId);
                result.putString("cpOrderId", cpOrderId);
                // On success the SDK's message goes under "extra" and "message" stays empty.
                result.putString("extra", message);
                result.putString("message", "");
                Logger.debugWithTag(TAG, "onPaySuccess:" + result);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onPaySuccess", result.toString());
                // Runs after the Unity message is queued, and only when a callback has been set.
                if (UnityBridge.getPendingCallback(ListenerRegistry.getBridge(ListenerRegistry.this)) != null) {
                    UnityBridge.getPendingCallback(ListenerRegistry.getBridge(ListenerRegistry.this)).run();
                }
            }

            /**
             * Only the CP order id is known here; the other keys are sent as empty strings.
             */
            public void onCancel(String cpOrderId) {
                JsonHelper result = new JsonHelper();
                result.putString("orderId", "");
                result.putString("cpOrderId", cpOrderId);
                result.putString("extra", "");
                result.putString("message", "");
                Logger.debugWithTag(TAG, "onPayCancel:" + result);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onPayCancel", result.toString());
                if (UnityBridge.getPendingCallback(ListenerRegistry.getBridge(ListenerRegistry.this)) != null) {
                    UnityBridge.getPendingCallback(ListenerRegistry.getBridge(ListenerRegistry.this)).run();
                }
            }

            /**
             * The message goes under "message"; the detail argument is not included in the
             * payload.
             */
            public void onFail(String cpOrderId, String message, String detail) {
                JsonHelper result = new JsonHelper();
                result.putString("orderId", "");
                result.putString("cpOrderId", cpOrderId);
                result.putString("extra", "");
                result.putString("message", message);
                Logger.debugWithTag(TAG, "onPayFailed:" + result);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onPayFailed", result.toString());
                if (UnityBridge.getPendingCallback(ListenerRegistry.getBridge(ListenerRegistry.this)) != null) {
                    UnityBridge.getPendingCallback(ListenerRegistry.getBridge(ListenerRegistry.this)).run();
                }
            }
        }

        /**
         * Success sends "success". Failure always sends the literal "exit" and drops the code and
         * msg.
         */
        private class ExitListener implements ExitCallback {
            public void onSuccess() {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onExitSuccess", "success");
            }

            public void onFail(int code, String msg) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onExitFailed", "exit");
            }
        }

        /**
         * Notifies Unity with an empty payload; no failure path exists on this callback.
         */
        private class BackDownListener implements BackDownCallback {
            public void onSuccess() {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onBackDownSuccess", "");
            }
        }

        /**
         * Success sends "success"; failure sends only the code.
         */
        private class OpenPageListener implements OpenPageCallback {
            public void onSuccess() {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onOpenPageSuccess", "success");
            }

            public void onFail(String code, String msg) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onOpenPageFailed", code);
            }
        }

        /**
         * Success sends only "success"; the user info and response are not forwarded.
         */
        private class GuestUpgradeListener implements AccountBindCallback {
            public void onSuccess(UserInfo userInfo, PayResponse response) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onGuestUpgradeSuccess", "success");
            }

            public void onFail(int code, String msg) {
                Logger.debugWithTag(TAG, "onGuestUpgradeFailed:" + msg);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onGuestUpgradeFailed", msg);
            }
        }

        /**
         * The SKU list string is sent unchanged.
         */
        private class SkuQueryListener implements Callback<String> {
            public void onSuccess(String skuInfoList) {
                // A null list is reported as a failure with an empty payload, the same as onFail.
                if (skuInfoList != null) {
                    UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSkuQuerySuccess", skuInfoList);
                } else {
                    UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSkuQueryFailed", "");
                }
            }

            public void onFail(int status, String message) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSkuQueryFailed", "");
            }
        }

        /**
         * Failure sends only the code string.
         */
        private class NotchListener implements NotchCallback {
            public void onFail(String code, String msg) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onNotchFailed", code);
            }

            /**
             * Packs the notch flag and the four inset values into JSON, for example
             * {"has_notch":true,"top":80,"bottom":0,"left":0,"right":0}.
             */
            public void onSuccess(boolean hasNotch, int top, int bottom, int left, int right) {
                JsonHelper result = new JsonHelper();
                result.putBoolean("has_notch", hasNotch);
                result.putInt("top", top);
                result.putInt("bottom", bottom);
                result.putInt("left", left);
                result.putInt("right", right);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onNotchSuccess", result.toString());
            }
        }

        /**
         * Success and failure both send the module name and message as a JSON object, each under
         * its own method name.
         */
        private class ExtendNativeListener implements EventSink {
            public void onSuccess(String modName, String msg) {
                JsonHelper jsonHelper = new JsonHelper();
                jsonHelper.putString("mod_name", modName);
                jsonHelper.putString("msg", msg);
                Logger.debugWithTag("extend", jsonHelper.toString());
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onExtendNativeSuccess", jsonHelper.toString());
            }

            public void onFail(String modName, String msg) {
                JsonHelper jsonHelper = new JsonHelper();
                jsonHelper.putString("mod_name", modName);
                jsonHelper.putString("msg", msg);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onExtendNativeFailed", jsonHelper.toString());
            }
        }

        /**
         * The storage result string goes to Unity unchanged; flag is not sent.
         */
        private class StorageListener implements StorageCallback {
            public void onSuccess(String flag, String storageResult) {
                Logger.debugWithTag("storage", storageResult);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onStorageNativeSuccess", storageResult);
            }

            public void onFail(String flag, String storageResult) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onStorageNativeFailed", storageResult);
            }
        }

        /**
         * Reuses the "acceptAgreement" method with "true" or "false". This direct path is dropped,
         * not buffered, if no game object is set.
         */
        private class AgreementListener implements Callback<Void> {
            public void onSuccess(Void result) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "acceptAgreement", "true");
            }

            public void onFail(int code, String msg) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "acceptAgreement", "false");
            }
        }

        /**
         * Forwards the push token as a raw string, and notification clicks as JSON.
         */
        private class NotificationListener implements NotificationCallback {
            @Override
            public void onToken(String token) {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onNotificationToken", token);
            }

            @Override
            public void onClick(String type, Map<String, Object> data) {
                // The type argument is not sent. A null or empty map produces a null payload,
                // which dispatch does not deliver to Unity.
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onLocalNotificationClickSuccess",
                        UnityMessenger.toJson(ListenerRegistry.getMessenger(ListenerRegistry.this), data));
            }
        }

        /**
         * Success and cancel send empty payloads; failure sends the status code and error as JSON.
         */
        private class ShareListener implements ShareCallback {
            @Override
            public void onSuccess() {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSharedSuccess", "");
            }

            @Override
            public void onFail(int status, String error) {
                JsonHelper jsonHelper = new JsonHelper();
                jsonHelper.putInt("code", status);
                jsonHelper.putString("msg", error);
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSharedNativeFail", jsonHelper.toString());
            }

            @Override
            public void onCancel() {
                UnityMessenger.send(ListenerRegistry.getMessenger(ListenerRegistry.this), "onSharedCancel", "");
            }
        }
    }

    /**
     * The single exit point to Unity. It checks that a target object exists and hands the message
     * to the sink; the static helpers let the listeners reach its private methods.
     */
    private static class UnityMessenger {
        private final UnityBridge bridge;
        private final UnityMessageSink sender;

        private UnityMessenger(UnityBridge bridge, UnityMessageSink sender) {
            this.bridge = bridge;
            this.sender = sender;
        }

        /**
         * Static front for dispatch, used by the bridge and every listener.
         */
        static void send(UnityMessenger messenger, String methodName, String message) {
            messenger.dispatch(methodName, message);
        }

        static String valueOrEmpty(UnityMessenger messenger, String value) {
            return messenger.nullToEmpty(value);
        }

        static String toJson(UnityMessenger messenger, Map<String, Object> map) {
            return messenger.stringValuesToJson(map);
        }

        /**
         * Logs the trace line before the null-message check, so a null payload still appears in
         * the log even though it is not sent.
         */
        private void dispatch(String methodName, String message) {
            // With no target name nothing is sent and nothing is queued, which is why init results
            // and agreement acceptance are buffered elsewhere.
            if (TextUtils.isEmpty(UnityBridge.getGameObjectName(bridge))) {
                Logger.error(TAG, "gameObject is null, please set gameObject first");
                return;
            }
            Logger.info("BambooUnityTrace", "<<<< [Android -> Unity] call=" + methodName + ", payload=" + message + ", target=" + UnityBridge.getGameObjectName(bridge));
            // A null message is never passed to the sink; an empty string is still delivered.
            if (message != null) {
                sender.send(UnityBridge.getGameObjectName(bridge), methodName, message);
            }
        }

        /**
         * Used for the optional user-info fields so that they appear in JSON as "" rather than
         * being null.
         */
        private String nullToEmpty(String value) {
            return value == null ? "" : value;
        }

        // Only string values are copied into the JSON payload.
        private String stringValuesToJson(Map<String, Object> map) {
            // A null or empty map returns null. For {"id":"7","count":3}, only "id" is copied,
            // giving {"id":"7"}.
            if (map != null && map.size() > 0) {
                JsonHelper jsonHelper = new JsonHelper();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        jsonHelper.putString(entry.getKey(), (String) entry.getValue());
                    }
                }
                return jsonHelper.toString();
            }
            return null;
        }
    }

    /**
     * Posts work to a single handler and can drop everything still queued on it; the liveness
     * check is supplied by the caller.
     */
    private static class MainThreadGuard {
        private final Handler handler;

        private MainThreadGuard(Handler handler) {
            this.handler = handler;
        }

        /**
         * The check is placed inside the posted lambda so that it sees the Activity's state at the
         * moment the action runs.
         */
        void postIfAlive(Activity activity, ActivityPredicate predicate, Runnable action) {
            handler.post(() -> {
                if (predicate.isAlive(activity)) {
                    action.run();
                }
            });
        }

        /**
         * A null token removes every callback and message posted through this handler, not one
         * specific action.
         */
        void removeAll() {
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Lets the bridge pass its private isActivityAlive as a method reference.
         */
        private interface ActivityPredicate {
            boolean isAlive(Activity activity);
        }
    }

}
