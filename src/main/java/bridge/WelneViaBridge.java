/*
 * Routes calls from the host game (init, agreement, login, pay, role updates, share, storage,
 * notifications and string-keyed extend requests) to the BambooCore channel bridge, the analytics
 * singleton and several helper managers, and answers through WelneVia's listeners and
 * sendExtendData. Inner helper classes group the work: AgreementHandler runs SDK start-up and the
 * agreement flow, ExtendHandler dispatches extend keys, RoleReporter turns role updates into
 * analytics, StorageHelper keeps key/value data under an account or device prefix, and
 * NotificationHelper posts and cancels notifications. The agreement flow and start-up share state:
 * BambooCore's initialized and agreement flags and the stored AcceptAgreement preference. initSdk
 * sets the initialized flag, showAgreement takes a different branch depending on it, and exit
 * clears it again.
 */
package bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.account.AppConfig;
import app.account.SdkManager;
import app.account.ShareCallback;
import app.account.ShareContent;
import app.bamboo.BambooApi;
import app.cps.AppInfo;
import app.cps.ChannelInfo;
import app.cps.CpsInfoUtil;
import app.cps.CpuTemperatureReader;
import app.cps.DeviceInfo;
import app.cps.JsonHelper;
import app.cps.PrefsStore;
import app.cps.ToastUtils;
import app.crashlog.ErrorReporter;
import app.errorreport.ErrorReportConfig;
import app.errorreport.ErrorReportManager;
import app.qrlogin.QrLoginHelper;
import app.sdk.NotchHelper;
import app.sdk.PreferenceStore;
import app.util2.DeviceId;
import agreement.ui.PermissionGuideDialog;
import callback.Callback;
import callback.ChannelUpdateCallback;
import callback.EventSink;
import callback.NotchCallback;
import callback.OpenPageCallback;
import callback.StorageCallback;
import com.welnevia.BambooAnalytics;
import com.welnevia.BambooApplication;
import com.welnevia.BambooChannelBase;
import com.welnevia.BambooCore;
import com.welnevia.WelneVia;
import com.welnevia.BambooStringResources;
import com.welnevia.DrawableResources;
import com.welnevia.model.BambooUserInfo;
import com.selteto.ui.webview.WebViewLauncher;
import http.ResponseCallback;
import log.Logger;
import model.DeviceIdProvider;
import model.OrderInfo;
import model.RoleInfo;
import permissions.PermissionCallback;
import permissions.PermissionHelper;
import reporting.AgreementReporter;
import pellavex.RewardAdBridge;
import sdk.game.MicroGameManager;
import share.SaveImageRequest;
import share.ShareExtendManager;
import share.ShareManager;
import share.SharePlatform;
import kotlin.Unit;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method takes one host call and hands it to a helper or to the bridge held by
 * BambooCore. Many of them wrap that call in try/catch, so an exception is reported to
 * ErrorReporter and logged instead of reaching the host.
 */
public class WelneViaBridge implements ActivityDelegate {
    private final AgreementHandler agreement = new AgreementHandler();
    private final ExtendHandler extendHandler = new ExtendHandler();
    private final RoleReporter roleReporter = new RoleReporter();
    private final StorageHelper storageHelper = new StorageHelper();
    private final NotificationHelper notificationHelper = new NotificationHelper();
    private final SharedData sharedData = new SharedData();
    /**
     * ShareCallbacks and ReviewHelper receive the same SharedData instance, so both work on one
     * shared object.
     */
    private final ShareCallbacks shareCallbacks = new ShareCallbacks(sharedData);
    private final ReviewHelper reviewHelper = new ReviewHelper(sharedData);
    /**
     * Events from the relay reach the host through forwardEvent, which passes the event name and
     * payload unchanged to WelneVia.sendExtendData.
     */
    private final EventRelay eventRelay = new EventRelay(WelneViaBridge::forwardEvent);
    /**
     * Receives results of the push extend action. A success goes out as extend data; a failure
     * goes to the extends listener's onFail and is dropped when no listener is set.
     */
    private final NotificationBridge webBridge =
            new NotificationBridge(
                    new NotificationBridge.ResultCallback() {
                        @Override
                        public void onSuccess(String event, String payload) {
                            WelneVia.getInstance().sendExtendData(event, payload);
                        }

                        @Override
                        public void onFailure(String event, String message) {
                            EventSink listener = WelneVia.getInstance().getExtendsListener();
                            if (listener != null) {
                                listener.onFail(event, message);
                            }
                        }
                    });

    private static void forwardEvent(String event, String payload) {
        WelneVia.getInstance().sendExtendData(event, payload);
    }

    /** Logs out for the logoutAndCleanData extend request. */
    private void logoutPlain(Activity activity) {
        // Passes isLogout false and isQuit true. The analytics logout event and the bridge logout
        // then run exactly as in a direct logout call.
        logout(activity, false, true);
    }

    /**
     * Has three outcomes. An already granted permission is reported at once. When the system will
     * not show its dialog, a settings guide is shown and the current state is reported at once.
     * Otherwise the system dialog is requested and the state is reported after the user answers. A
     * missing or finishing activity instead produces an onFail error.
     */
    private void requestNotificationPermission(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            reportNotificationError("activity unavailable");
            return;
        }
        // All five flags are read before branching and logged together. Only granted and
        // canShowSystemDialog decide the path; rationale, earlier request and device maker are for
        // the log alone.
        boolean granted = PermissionHelper.hasNotificationPermission(activity);
        boolean requestedBefore = PermissionHelper.wasRequested(activity, "android.permission.POST_NOTIFICATIONS");
        boolean showRationale = PermissionHelper.shouldShowRationale(activity, "android.permission.POST_NOTIFICATIONS");
        boolean xiaomi = PermissionHelper.isXiaomiDevice();
        boolean canShowSystemDialog = PermissionHelper.shouldRequestNotificationPermission(activity);
        Logger.info(
                "Sdk",
                "reqxNotification granted="
                        + granted
                        + ", hasRequestedBefore="
                        + requestedBefore
                        + ", rationale="
                        + showRationale
                        + ", xiaomi="
                        + xiaomi
                        + ", canShowSystemDialog="
                        + canShowSystemDialog);
        if (granted) {
            reportNotificationState(activity);
            return;
        }
        // When PermissionHelper says a request would no longer show a visible dialog, asking again
        // would achieve nothing. The user is sent toward system settings instead, and the host
        // still gets a reply straight away.
        if (!canShowSystemDialog) {
            Logger.info("Sdk", "reqxNotification 系统不再弹出可见权限框，展示去设置引导");
            showNotificationSettingsDialog(activity);
            reportNotificationState(activity);
            return;
        }
        Logger.info("Sdk", "reqxNotification 走系统权限框");
        // Granted and denied both re-read the permission, so the host gets exactly one
        // reqxNotification reply either way.
        PermissionHelper.requestNotificationPermission(
                activity,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        reportNotificationState(activity);
                    }

                    @Override
                    public void onDenied(List<String> denied) {
                        reportNotificationState(activity);
                    }
                });
    }

    /**
     * Errors go only to the extends listener. With no listener set, the error is dropped without a
     * trace.
     */
    private void reportNotificationError(String message) {
        EventSink listener = WelneVia.getInstance().getExtendsListener();
        if (listener != null) {
            listener.onFail("reqxNotification", message);
        }
    }

    private void reportNotificationState(Activity activity) {
        // isShow is the inverse of the permission: granted gives "0" and not granted gives "1".
        // For example, a denied permission sends {"isShow":"1"}.
        String value = PermissionHelper.hasNotificationPermission(activity) ? "0" : "1";
        WelneVia.getInstance().sendExtendData("reqxNotification", "{\"isShow\":\"" + value + "\"}");
    }

    private void showNotificationSettingsDialog(Activity activity) {
        // Returns silently when no fragment can be hosted. The caller has already sent or will
        // send the state reply.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        PermissionGuideDialog dialog =
                PermissionGuideDialog.newInstance(
                        "需要前往系统通知设置开启通知权限", "去设置", "取消");
        QrLoginHelper.INSTANCE.showScanFragment(activity, dialog);
    }

    /**
     * Updates the locale in place on the configuration taken from these resources, then saves it.
     * initSdk reads the saved locale and applies it again on the next start.
     */
    public void applyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, metrics);
        PreferenceStore.saveLocale(context, locale);
    }

    /**
     * Checks for a channel app update.
     *
     * @param activity current host Activity
     * @param channelUpdateCallback listener for update events
     */
    public void checkChannelUpdate(Activity activity, ChannelUpdateCallback channelUpdateCallback) {
        // The channelAppUpdate extend key calls this with a callback that overrides only onError.
        shareCallbacks.checkUpdate(activity, channelUpdateCallback);
    }

    @Override
    public void requestNotch(Activity activity) {
        // The config listener is read once, when requestNotch is called. Both insets and errors
        // are dropped when it is null. Insets are passed on as received: a nonstandard-screen
        // flag, then the top, bottom, left and right values.
        final NotchCallback listener = WelneVia.getInstance().getConfigListener();
        NotchHelper.applyNotchInsets(
                activity,
                new NotchHelper.NotchCallback() {
                    @Override
                    public void onError(String code, String message) {
                        if (listener != null) {
                            listener.onFail(code, message);
                        }
                    }

                    @Override
                    public void onInsets(
                            boolean nonStandardScreen, int top, int bottom, int leftEdge, int rightEdge) {
                        if (listener != null) {
                            Logger.debugWithTag(
                                    "sdk",
                                    "hasNotch"
                                            + nonStandardScreen
                                            + "top:"
                                            + top
                                            + "bottom:"
                                            + bottom
                                            + "left:"
                                            + leftEdge
                                            + "right:"
                                            + rightEdge);
                            listener.onSuccess(nonStandardScreen, top, bottom, leftEdge, rightEdge);
                        }
                    }
                });
    }

    @Override
    public void release() {
        // Releases the event relay; no other helper is touched here.
        eventRelay.release();
    }

    /**
     * Shows a notification through the notification helper.
     */
    @Override
    public void showNotification(Activity activity, int function, int channel, String type, String message, String payload) {
        // The parameters change names on the way. function becomes the notification id, channel
        // becomes the channel type, type becomes the title and message becomes the body. The
        // helper ignores a non-positive id.
        notificationHelper.showNotification(activity, function, channel, type, message, payload);
    }

    /**
     * Updates the role information forwarded to the channel bridge.
     *
     * @param role latest role snapshot
     * @param type role update flag (create, enter, upgrade, etc.)
     */
    @Override
    public void submitRoleInfo(Activity activity, RoleInfo role, int type) {
        roleReporter.setRoleInfo(activity, role, type);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Exceptions from SdkManager are reported and logged, so a failing result handler does not
        // reach the host activity.
        try {
            SdkManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_onActivityResult", e);
            Logger.logUnhandled(e);
        }
    }

    @Override
    public void openCustomServer(Activity activity) {
        // Feedback needs both a logged-in user's token and a current role. When either is missing,
        // nothing opens and nothing is reported. The current role is set by setRoleInfo with type
        // 2.
        BambooCore bambooCore = BambooCore.getInstance();
        BambooUserInfo userInfo = bambooCore.getUserInfo();
        RoleInfo roleInfo = bambooCore.getCurrentRole();
        if (userInfo != null && roleInfo != null) {
            bambooCore.getWebViewHelper().openFeedback(activity, userInfo.getToken(), roleInfo);
        }
    }

    @Override
    public void accountInherit(Activity activity) {
        BambooCore.getInstance().getWebViewHelper().showFirstPage(activity);
    }

    @Override
    public void enableFloatBall(Activity activity, boolean enabled) {
        // This call has no try/catch, so an exception from the bridge reaches the caller.
        BambooCore.getInstance().bridge.enableFloatBall(activity, enabled);
    }

    @Override
    public void guestUpgrade(Activity activity) {
        try {
            BambooCore.getInstance().bridge.guestUpgrade(activity);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_guestUpgrade", e);
            Logger.logUnhandled(e);
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void init(final Activity activity) {
        // Delegates to AgreementHandler.initSdk, which returns at once when BambooCore's flag is
        // already set.
        agreement.initSdk(activity);
    }

    @Override
    public void exit(Activity activity) {
        try {
            // The initialized and agreement flags are cleared even when activity is null and the
            // bridge exit is skipped. With initialized false, a later showAgreement takes its
            // first-time branch again.
            BambooCore bambooCore = BambooCore.getInstance();
            if (activity != null) {
                bambooCore.bridge.exit(activity);
            }
            bambooCore.setInitialized(false);
            bambooCore.setAgreementState(false);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_exit", e);
            Logger.logUnhandled(e);
        }
    }

    @Override
    public void openUserCenter(Activity activity) {
        try {
            BambooCore.getInstance().bridge.userCenter(activity);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_userCenter", e);
            Logger.logUnhandled(e);
        }
    }

    /**
     * Opens a URL with an ACTION_VIEW intent and reports the result to the plugin listener.
     *
     * @param code unused
     * @param url target URL
     */
    @Override
    public void openPage(Activity activity, int code, String url) {
        // An empty or null URL is only logged; the plugin listener gets no callback in that case.
        if (url == null || url.isEmpty()) {
            Logger.error("sdk", "url is empty");
            return;
        }
        OpenPageCallback listener = WelneVia.getInstance().getPluginListener();
        // Success means startActivity returned, not that a page loaded. Any exception, for example
        // when no app handles the URI, goes to onFail with the exception message and an empty
        // second argument.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            Logger.logUnhandled(e);
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_openPage", e);
            if (listener != null) {
                listener.onFail(e.getMessage(), "");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        try {
            SdkManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_onRequestPermissionsResult", e);
            Logger.logUnhandled(e);
        }
    }

    @Override
    public void pay(final Activity activity, OrderInfo data, RoleInfo role) {
        BambooCore bambooCore = BambooCore.getInstance();
        try {
            AppConfig appConfig = AppConfig.getInstance();
            // Outside overseas builds the currency is overwritten with CNY whatever the caller
            // set. Overseas orders keep their own currency.
            if (!appConfig.isOverseas()) {
                data.setCurrency("CNY");
            }
            // Kept for the PAY result that the micro-game bridge sends to its host.
            MicroGameManager.getInstance().lastOrder = data;
            MicroGameManager.getInstance().lastRole = role;
            // Failures are reported and logged; this method sends no result back to the host
            // itself.
            bambooCore.bridge.pay(activity, data, role);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_pay", e);
            Logger.logUnhandled(e);
        }
    }

    /**
     * Retrieves data described by {@code key} and forwards it to the host listener.
     *
     * @param key target field identifier
     * @param type request payload
     */
    @Override
    public void callExtend(Activity activity, String key, String type) {
        // ExtendHandler.getExtend answers most listed keys itself and forwards unknown keys to the
        // channel bridge.
        extendHandler.getExtend(activity, key, type);
    }

    @Override
    public void setLanguage(Context context, String languageCode) {
        // Maps the host's short codes to locales: "cn" to zh_CN, "tw" to zh_TW, "en" to en_US,
        // "indo" to in_ID and "thai" to th_TH. Any other code clears the saved locale and leaves
        // the current resources unchanged, so the next initSdk applies no stored locale.
        Locale localeInfo;
        switch (languageCode) {
            case "cn":
                localeInfo = Locale.SIMPLIFIED_CHINESE;
                break;
            case "tw":
                localeInfo = Locale.TRADITIONAL_CHINESE;
                break;
            case "en":
                localeInfo = Locale.US;
                break;
            case "indo":
                localeInfo = new Locale("in", "ID");
                break;
            case "thai":
                localeInfo = new Locale("th", "TH");
                break;
            default:
                localeInfo = null;
                break;
        }
        if (localeInfo != null) {
            applyLocale(context, localeInfo);
        } else {
            PreferenceStore.clearLocale(context);
        }
    }

    @Override
    public void acceptAgreement(final Activity activity, final boolean isInit) {
        // isInit reaches AgreementHandler as its isPermission flag. That flag decides whether an
        // unaccepted agreement is shown as a page or simply recorded as accepted.
        agreement.showAgreement(activity, isInit);
    }

    @Override
    public void logout(final Activity activity, boolean isLogout, boolean isQuit) {
        // The logout event is sent to analytics before the bridge call, so it is recorded even
        // when the bridge logout throws. A JSON error only leaves open_id out of the event.
        JSONObject logout = new JSONObject();
        try {
            logout.put("open_id", DeviceIdProvider.getOpenId());
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        BambooAnalytics.get().taEvent("bamboo_account_logout", logout);
        try {
            BambooCore.getInstance().bridge.logout(activity, isLogout, isQuit);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_logout", e);
            Logger.logUnhandled(e);
        }
    }

    @Override
    public void openAppStore(final Activity activity) {
        try {
            // Tries the market: scheme first. When starting it throws, for example with no store
            // app installed, it falls back to the Play Store web page. That fallback has no catch
            // of its own.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    @Override
    public void cancelNotifications(Context context, List<Integer> tags) {
        // The helper cancels the notifications with the given ids and ignores a null list.
        notificationHelper.updateBadge(context, tags);
    }

    @Override
    public void getStorage(Activity activity, String key) {
        // The value is read under the account or device prefix and delivered through the order
        // listener, not returned.
        storageHelper.getStorage(activity, key);
    }

    @Override
    public void querySkuDetails(String[] identifiers, int code) {
        try {
            BambooCore bambooCore = BambooCore.getInstance();
            // Exceptions are reported to ErrorReporter but, unlike the other wrapped calls, not
            // logged.
            bambooCore.bridge.querySkuDetail(identifiers, code);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_querySkuDetail", e);
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        try {
            // The share extend manager sees the intent first. If it throws, SdkManager.onNewIntent
            // is skipped for this intent.
            ShareExtendManager.handleIntent(activity, intent);
            SdkManager.getInstance().onNewIntent(activity, intent);
        } catch (Exception e) {
            ErrorReporter.reportException("WelneViaAndroid", "Sdk_onNewIntent", e);
            Logger.logUnhandled(e);
        }
    }

    @Override
    public void setStorage(Activity activity, String key, String value) {
        storageHelper.setStorage(activity, key, value);
    }

    @Override
    public void login(Activity activity, int type) {
        BambooCore bambooCore = BambooCore.getInstance();
        // The login analytics event records the requested type before the bridge starts login. The
        // bridge receives BambooCore's open id along with the type. There is no try/catch here, so
        // bridge exceptions reach the caller.
        JsonHelper logLogin = new JsonHelper();
        logLogin.putInt("login_type", type);
        BambooAnalytics.get().taEvent("bamboo_tick_login", logLogin.getJsonObject());
        bambooCore.bridge.login(activity, bambooCore.getOpenId(), type);
    }

    @Override
    public void share(Activity activity, ShareContent content, ShareCallback callback) {
        // ShareManager returns true when it has taken the share. Only otherwise does the channel
        // bridge handle it, with the same callback.
        if (ShareManager.share(activity, content, callback)) {
            return;
        }
        BambooCore bambooCore = BambooCore.getInstance();
        bambooCore.bridge.shared(activity, content, callback);
    }

    /**
     * Handles all protocol/agreement related logic, including display, exit flows and error reporting bootstrap.
     */
    private class AgreementHandler {
        /** Stores the user confirmation result and refreshes channel + error reporting state. */
        private void recordAgreement(final Activity activity, Boolean isAccept) {
            // Every caller in this file passes true. AcceptAgreement is written as true whatever
            // isAccept holds, while deepLinkEnabled takes isAccept's value.
            final BambooCore bambooCore = BambooCore.getInstance();
            bambooCore.deepLinkEnabled = isAccept;
            PrefsStore.putBooleanFrom(activity, "AcceptAgreement", true);
            try {
                // A failure in the analytics acceptance is treated as success, because onFail
                // calls onSuccess. The agreement report, the bridge's acceptAgreement and
                // error-report setup therefore run whether analytics accepted or not.
                BambooAnalytics.get().acceptAgreement(activity, new Callback<Void>() {
                    @Override
                    public void onFail(int code, String message) {
                        onSuccess(null);
                    }

                    @Override
                    public void onSuccess(Void data) {
                        new AgreementReporter().report(activity);
                        BambooChannelBase bridge = bambooCore.bridge;
                        // When the bridge is not set yet, only the agreement report and error
                        // reporting run.
                        if (bridge != null) {
                            bridge.acceptAgreement(activity);
                        }
                        initErrorReport(activity);
                    }
                });
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }

        /**
         * Builds the error-report config from AppConfig, then pre-initializes before initializing.
         * Any failure is only logged as a warning, so the agreement flow continues without crash
         * reporting.
         */
        private void initErrorReport(Activity activity) {
            try {
                ErrorReportConfig errorReportConfig = new ErrorReportConfig();
                errorReportConfig.setAppId(AppConfig.getInstance().getAppId());
                errorReportConfig.setCrashSightId(AppConfig.getInstance().crashSightAppId);
                errorReportConfig.setOverseas(AppConfig.getInstance().isOverseas());
                errorReportConfig.setDev(AppConfig.getInstance().isDev());
                ErrorReportManager.preInitialize(activity, errorReportConfig);
                ErrorReportManager.initialize(activity);
            } catch (Exception e) {
                Logger.warnWithThrowable("Sdk", "initErrorReport failed", e);
            }
        }

        private void exitOnDecline(final Activity activity) {
            // Shows the agreement page. Declining ends the whole process through System.exit(0);
            // accepting records the agreement as every other path does.
            BambooCore.getInstance().getWebViewHelper().showAgreementFragment(activity, new Callback<Void>() {
                @Override
                public void onFail(int code, String message) {
                    System.exit(0);
                }

                @Override
                public void onSuccess(Void data) {
                    recordAgreement(activity, true);
                }
            });
        }

        /** Shows the agreement dialog when required, otherwise records the acceptance. */
        public void showAgreement(Activity activity, boolean isPermission) {
            // Branches on BambooCore's initialized flag. Once initialized, an accepted agreement
            // dispatches the pending deep link; an unaccepted one shows the page only when
            // isPermission is true, otherwise nothing happens. Before initialization, a page is
            // shown only when the build is not overseas, the agreement was never accepted,
            // isPermission is true and channel agreement is off. Every other case records
            // acceptance directly.
            Logger.debug("welnevia acceptAgreement");
            BambooCore sdk = BambooCore.getInstance();
            // The micro-game config is synced again here only when the stored micro-game flag is
            // set.
            if (MicroGameManager.getInstance().loadMicroGameFlag()) {
                MicroGameManager.getInstance().syncConfig();
            }
            if (sdk.isInitialized()) {
                if (PrefsStore.getBoolean2("AcceptAgreement", false)) {
                    WelneVia.getInstance().dispatchDeepLink();
                } else if (isPermission) {
                    exitOnDecline(activity);
                }
                return;
            }
            // Set before any branch, including the overseas shortcut. exit clears it again.
            sdk.setAgreementState(true);
            if (AppConfig.getInstance().isOverseas()) {
                recordAgreement(activity, true);
                return;
            }
            boolean useChannelAgreement = AppConfig.getInstance().isUseChannelAgreement();
            // A stored acceptance from an earlier run skips the page, so a user is asked at most
            // until they accept once.
            if (PrefsStore.getBoolean2("AcceptAgreement", false)) {
                recordAgreement(activity, true);
            } else if (isPermission) {
                if (useChannelAgreement) {
                    recordAgreement(activity, true);
                } else {
                    exitOnDecline(activity);
                }
            } else {
                recordAgreement(activity, true);
            }
        }

        /** Initializes the SDK once: locale, analytics and the channel bridge. */
        public void initSdk(final Activity activity) {
            // Returns at once when BambooCore's flag is set. Otherwise it runs in order: warnings,
            // micro-game setup, the stored locale, analytics init, then marking ready. The channel
            // bridge is initialized only in the analytics success callback. setInitialized(true)
            // is the last statement and does not depend on whether that callback has run or
            // succeeded.
            final BambooCore bambooCore = BambooCore.getInstance();
            if (bambooCore.isFlagSet()) {
                return;
            }
            // A missing application attach is only logged; initialization continues anyway.
            if (!BambooApplication.attached) {
                Logger.error("Sdk", activity.getString(BambooStringResources.bamboo_core_sdk_app_init_missing));
            }
            if (AppConfig.getInstance().isDev()) {
                // In dev builds a toast tells the tester that test mode is on.
                ToastUtils.show(activity, activity.getString(BambooStringResources.bamboo_core_sdk_test_mode));
            }
            // The micro-game host is detected once, here; syncConfig needs it.
            MicroGameManager.getInstance().init(activity, null);
            MicroGameManager.getInstance().syncConfig();
            // This applies the locale stored by applyLocale again, so a language chosen through
            // setLanguage survives a restart.
            Locale locale = PreferenceStore.getLocale(activity);
            // No stored locale means the device locale is left as it is.
            if (locale != null) {
                applyLocale(activity, locale);
            }
            Logger.info("Sdk", activity.getString(BambooStringResources.bamboo_core_sdk_init_log, "1.0.151", AppConfig.getInstance().getSdkChannel()));
            BambooApi.noOp();
            // If analytics init fails, WelneVia.onChannelInitFail is told and the channel bridge
            // is never initialized. On success the bridge gets a listener that forwards each of
            // its events to analytics taEvent.
            BambooAnalytics.get().init(activity, new Callback<Void>() {
                @Override
                public void onFail(int code, String message) {
                    WelneVia.getInstance().onChannelInitFail(code, message);
                }

                @Override
                public void onSuccess(Void data) {
                    try {
                        BambooChannelBase bridge = bambooCore.bridge;
                        bridge.init(activity, (event, properties) -> BambooAnalytics.get().taEvent(event, properties));
                    } catch (Exception e) {
                        Logger.logUnhandled(e);
                        ErrorReporter.reportException("WelneViaAndroid", "Sdk_Init", e);
                    }
                }
            });
            bambooCore.getNotification();
            bambooCore.getWebViewHelper();
            // onSdkReady runs before setInitialized(true), so anything it calls synchronously
            // still sees isInitialized() as false.
            WelneVia.getInstance().onSdkReady();
            bambooCore.setInitialized(true);
        }
    }

    /** Handles getExtend requests from the host game. */
    private class ExtendHandler {
        /**
         * JSON keys of the result object for openExternalApp and openUrl.
         */
        private static final String RESULT_SUCCESS = "success";
        private static final String RESULT_REASON = "reason";

        /**
         * Returns the first argument that is non-empty after trimming, already trimmed. For
         * example ("  ", " a ") gives "a". A null array, null entries only or blank entries only
         * give "".
         */
        private String firstNonEmpty(String... values) {
            if (values == null) return "";
            for (String value : values) {
                if (value == null) continue;
                String clean = value.trim();
                if (clean.length() > 0) return clean;
            }
            return "";
        }

        /**
         * Every save_image reply carries code and msg. This class uses 0 for saved, -1 for failure
         * or bad input and -2 for cancelled. A null message becomes "".
         */
        private void sendSaveImageResult(int code, String message) {
            JsonHelper resultJson = new JsonHelper();
            resultJson.putInt("code", code);
            resultJson.putString("msg", message == null ? "" : message);
            WelneVia.getInstance().sendExtendData("save_image", resultJson.toString());
        }

        /**
         * A null payload is parsed as "{}". platform and type are trimmed.
         */
        private void sharePlatform(final Activity activity, String param) {
            try {
                JSONObject object = new JSONObject(param == null ? "{}" : param);
                final String platform = object.optString("platform", "").trim();
                final String type = object.optString("type", "").trim();
                // The builder is filled as written. platform goes to setTitle and type to
                // setMessage. title, or text when title is absent, goes to setLink, and text goes
                // to setImageUrl. The snake_case or camelCase forms of image_source, image_path,
                // image_url, video_path and share_id go to caption, description, pageId, ref and
                // mediaUrl, and url goes to setAppId. Keep this in step with the fields
                // ShareExtendManager reads.
                ShareExtendManager.sharePlatform(
                        activity,
                        new share.ShareContent.ShareContentBuilder()
                                .setTitle(platform)
                                .setMessage(type)
                                .setLink(object.optString("title", object.optString("text", "")))
                                .setImageUrl(object.optString("text", ""))
                                .setCaption(firstNonEmpty(object.optString("image_source", ""), object.optString("imageSource", "")))
                                .setDescription(firstNonEmpty(object.optString("image_path", ""), object.optString("imagePath", "")))
                                .setPageId(firstNonEmpty(object.optString("image_url", ""), object.optString("imageUrl", "")))
                                .setRef(firstNonEmpty(object.optString("video_path", ""), object.optString("videoPath", "")))
                                .setAppId(object.optString("url", ""))
                                .setMediaUrl(firstNonEmpty(object.optString("share_id", ""), object.optString("shareId", "")))
                                .build(),
                        new PlatformShareCallback(platform, type));
            } catch (Exception e) {
                // Any failure, including malformed JSON, is reported and answered as a failed
                // share with empty platform and type.
                ErrorReporter.reportException("WelneViaAndroid", "Sdk_share_platform", e);
                ShareExtendManager.reportFailure(new PlatformShareCallback("", ""), e.getMessage());
            }
        }

        private void openWebView(Activity activity, String param) {
            WebViewLauncher.open(activity, param);
        }

        /** Dispatches an extend request by key; unknown keys go to the channel bridge. */
        public void getExtend(final Activity activity, String key, String type) {
            // Many keys answer the host under the same key, through sendExtendData or the extends
            // listener. Others only start an action whose reply, if any, comes from elsewhere.
            // Keys not listed here go to the channel bridge as ACTION_GET_EXTEND with the raw
            // payload.
            Logger.info("Sdk", "getExtend: " + key + " " + type);
            BambooCore bambooCore = BambooCore.getInstance();
            switch (key) {
                case "open_webview":
                    openWebView(activity, type);
                    break;
                case "app_write_review":
                    writeReview(activity);
                    break;
                case "device_model":
                    WelneVia.getInstance()
                            .sendExtendData(
                                    "device_model",
                                    "{\"model\":\"" + Build.MODEL + "\",\"brand\":\"" + Build.BRAND + "\"}");
                    break;
                case "cps":
                    // Replies with the CPS values read for this app, e.g.
                    // {"cps":"x","cpsGroup":"y"}.
                    ChannelInfo channelInfo = CpsInfoUtil.getCpsInfo(activity);
                    String cpsDesc = "{\"cps\":\"" + channelInfo.getCps() + "\",\"cpsGroup\":\"" + channelInfo.getCpsGroup() + "\"}";
                    WelneVia.getInstance().sendExtendData("cps", cpsDesc);
                    break;
                case "user_center":
                    // When the web page closes, refreshAfterClose refreshes BambooCore's state for
                    // the activity that the launcher passes back.
                    WebViewLauncher.openWithCallback(activity, type, activity1 -> refreshAfterClose(activity1));
                    break;
                case "remainingStorageSpace":
                    // The free byte count is sent as a JSON string value, e.g.
                    // {"space":"1048576"}.
                    String remainingStorageSpaceDesc = "{\"space\":\"" + DeviceInfo.getAvailableStorageBytes(activity) + "\"}";
                    WelneVia.getInstance().sendExtendData("remainingStorageSpace", remainingStorageSpaceDesc);
                    break;
                case "battery_power":
                    // Reads the level with the application context and sends it as a JSON number
                    // under battery_power.
                    int batteryPower = DeviceInfo.getBatteryLevel(activity.getApplicationContext());
                    JsonHelper batteryPowerJson = new JsonHelper();
                    batteryPowerJson.putInt("battery_power", batteryPower);
                    WelneVia.getInstance()
                            .sendExtendData("battery_power", batteryPowerJson.toString());
                    break;
                case "reward_ad":
                    RewardAdBridge.handleAction(activity, type);
                    break;
                case "isShowNotificationLogo": {
                    // Uses the same inverted flag as reqxNotification: "0" when permission is
                    // granted and "1" when not.
                    String isShow = PermissionHelper.hasNotificationPermission(activity) ? "0" : "1";
                    String notificationDesc = "{\"isShow\":\"" + isShow + "\"}";
                    WelneVia.getInstance().sendExtendData("isShowNotificationLogo", notificationDesc);
                    break;
                }
                case "backgroundDownload":
                    // The download payload is handed to the event relay, whose events return
                    // through forwardEvent.
                    eventRelay.download(activity, type);
                    break;
                case "openExternalApp":
                case "openUrl":
                    // Both keys share one handler, and the reply is sent under whichever key
                    // arrived.
                    openExternalAppOnUiThread(activity, key, type);
                    break;
                case "reqxNotification":
                    requestNotificationPermission(activity);
                    break;
                case "logoutAndCleanData":
                    // Logs out through logoutPlain; no separate data-clearing step is done here.
                    logoutPlain(activity);
                    break;
                case "push":
                    // The push action's results come back through webBridge's ResultCallback.
                    webBridge.handleAction(activity, type);
                    break;
                case "thinkingSDK":
                    // The payload goes to the analytics invoker, and its string result is sent
                    // back unchanged.
                    String result = BambooAnalytics.get().invokeFunction(type);
                    WelneVia.getInstance().sendExtendData("thinkingSDK", result);
                    break;
                case "scanQRCodeLogin":
                    QrLoginHelper.INSTANCE.scanQrcode(activity);
                    break;
                case "game_server_url":
                    // Stores the URL from the payload; no reply is sent to the host.
                    setGameServerUrl(type);
                    break;
                case "refresh_extent_data":
                    WelneVia.getInstance().sendExtendsData();
                    break;
                case "agreement_panel":
                    bambooCore.getWebViewHelper().showSecondPage(activity);
                    break;
                case "cpu_name":
                    WelneVia.getInstance().sendExtendData("cpu_name", DeviceInfo.getSocInfo());
                    break;
                case "cpu_temperature": {
                    Double temperature = CpuTemperatureReader.read();
                    EventSink listener = WelneVia.getInstance().getExtendsListener();
                    if (listener != null) {
                        // No reading, or one of zero or below, counts as a failure and is sent as
                        // an error with cpu_temperature 0. Nothing is sent when there is no extends
                        // listener.
                        if (temperature != null && temperature > 0) {
                            listener.onSuccess("cpu_temperature", "{\"cpu_temperature\":" + temperature + "}");
                        } else {
                            listener.onFail("cpu_temperature", "{\"cpu_temperature\":0}");
                        }
                    }
                    break;
                }
                case "channelAppUpdate":
                    // Only onError is overridden here. Errors go back as {"status":"error",...}
                    // under channelAppUpdate.
                    checkChannelUpdate(activity, new ChannelUpdateCallback() {
                        @Override
                        public void onError(int code, String message) {
                            sendChannelUpdate("error", code, message);
                        }
                    });
                    break;
                case "is_new_reply":
                    // With no logged-in user id there is no query, and "0" is sent at once.
                    // Otherwise the server reply's data.has_new_reply becomes "1" or "0".
                    String uid = bambooCore.getUserId();
                    if (uid == null || uid.equals("")) {
                        WelneVia.getInstance().sendExtendData("is_new_reply", "0");
                        return;
                    }
                    BambooApi.submitComplaint(bambooCore.getUserInfo().getToken(), new ResponseCallback() {
                        @Override
                        public void onResponse(String data) {
                            // A reply missing data or has_new_reply, or one that does not parse,
                            // also gives "0". A request failure instead goes to the extends
                            // listener with the server message.
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONObject orderObj = jsonObject.getJSONObject("data");
                                boolean hasNewReply = orderObj.getBoolean("has_new_reply");
                                String isNewReplyDesc = hasNewReply ? "1" : "0";
                                WelneVia.getInstance().sendExtendData("is_new_reply", isNewReplyDesc);
                            } catch (Exception e) {
                                Logger.logUnhandled(e);
                                WelneVia.getInstance().sendExtendData("is_new_reply", "0");
                            }
                        }

                        @Override
                        public void onFail(int code, String message) {
                            EventSink listener = WelneVia.getInstance().getExtendsListener();
                            if (listener != null) {
                                listener.onFail("is_new_reply", message);
                            }
                        }
                    });
                    break;
                case "save_image":
                    saveImage(activity, type);
                    break;
                case "share_platform":
                    sharePlatform(activity, type);
                    break;
                case "supported_share_platform": {
                    StringBuilder platforms = new StringBuilder();
                    // Labels are joined with commas, e.g. two platforms give "a,b". With none,
                    // platforms is an empty string.
                    for (SharePlatform platform : ShareExtendManager.getSupportedPlatforms()) {
                        if (platforms.length() > 0) platforms.append(",");
                        platforms.append(platform.getLabel());
                    }
                    WelneVia.getInstance().sendExtendData("supported_share_platform",
                            new JsonHelper().putString("platforms", platforms.toString()).toString());
                    break;
                }
                case "init_share": {
                    // initialize()'s result decides the reply: code 0 with "success", or -1 with a
                    // message that the share runtime is unavailable.
                    boolean available = ShareExtendManager.initialize();
                    WelneVia.getInstance().sendExtendData("init_share",
                            new JsonHelper()
                                    .putInt("code", available ? 0 : -1)
                                    .putString("msg", available ? "success" : "share runtime is unavailable")
                                    .toString());
                    break;
                }
                default:
                    try {
                        // Unlisted keys are forwarded as is. Whatever reply the host gets comes
                        // from the channel bridge.
                        bambooCore.bridge.invoke(activity, "ACTION_GET_EXTEND", key, type);
                    } catch (Exception e) {
                        ErrorReporter.reportException("WelneViaAndroid", "Sdk_getExtend", e);
                        Logger.logUnhandled(e);
                    }
            }
        }

        /**
         * Turns share-runtime outcomes into save_image replies: success gives 0, cancel gives -2,
         * and failure gives -1 with the runtime's message. The runtime's own failure code is not
         * passed on.
         */
        private class SaveImageCallback implements app.account.ShareCallback {
            @Override
            public void onSuccess() {
                sendSaveImageResult(0, "保存图片到相册成功");
            }

            @Override
            public void onCancel() {
                sendSaveImageResult(-2, "cancel");
            }

            @Override
            public void onFail(int code, String message) {
                sendSaveImageResult(-1, message);
            }
        }

        /**
         * Keeps the platform and type of the request so the reply can name them. Every result is
         * sent back, and non-zero codes are also logged as warnings.
         */
        private class PlatformShareCallback implements share.ShareCallback {
            private final String platform;
            private final String type;

            PlatformShareCallback(String platform, String type) {
                this.platform = platform;
                this.type = type;
            }

            @Override
            public void onResult(int code, String message) {
                if (code != 0) {
                    Logger.warn("Sdk", "sharePlatform result: platform=" + platform + ", type=" + type + ", code=" + code + ", msg=" + message);
                }
                sendSharePlatformResult(platform, type, code, message);
            }
        }

        /**
         * Null strings become "", so the reply always has all four keys.
         */
        private void sendSharePlatformResult(String platform, String type, int code, String message) {
            JsonHelper resultJson = new JsonHelper();
            resultJson.putString("platform", platform == null ? "" : platform);
            resultJson.putString("type", type == null ? "" : type);
            resultJson.putInt("code", code);
            resultJson.putString("msg", message == null ? "" : message);
            WelneVia.getInstance().sendExtendData("share_platform", resultJson.toString());
        }

        /**
         * code is left out when it is 0 and msg when it is empty. For example, ("error", 5, "x")
         * sends {"status":"error","code":5,"msg":"x"}, while ("error", 0, null) sends
         * {"status":"error"}.
         */
        private void sendChannelUpdate(String status, int code, String error) {
            JsonHelper resultJson = new JsonHelper();
            resultJson.putString("status", status);
            if (code != 0) {
                resultJson.putInt("code", code);
            }
            if (error != null && error.length() > 0) {
                resultJson.putString("msg", error);
            }
            WelneVia.getInstance().sendExtendData("channelAppUpdate", resultJson.toString());
        }

        /** Reads "game_server_url" from the JSON payload and stores it. */
        private void setGameServerUrl(String param) {
            // A payload without game_server_url stores "". Parse errors are logged and nothing is
            // stored.
            try {
                DeviceId.setServerUrl(new JSONObject(param).optString("game_server_url", ""));
            } catch (JSONException | NullPointerException e) {
                Logger.error("Sdk", "setGameServerUrl failed: " + e.getMessage());
            }
        }

        private void openExternalAppOnUiThread(final Activity activity, final String key, final String type) {
            // startActivity runs on the UI thread, and the reply is sent from there once the
            // attempt finishes.
            activity.runOnUiThread(() -> openExternalApp(type, activity, key));
        }

        private static void openExternalApp(String type, Activity activity, String key) {
            // Starts as a failure with an empty reason and is sent in every case. A started intent
            // gives {"success":true,"reason":""}. A payload without url, or no app for the link,
            // gives success false with a reason.
            JsonHelper resultJson = new JsonHelper()
                    .putBoolean(RESULT_SUCCESS, false)
                    .putString(RESULT_REASON, "");
            try {
                JSONObject jsonObject = new JSONObject(type);
                String url = jsonObject.getString("url");
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                resultJson.putBoolean(RESULT_SUCCESS, true);
            } catch (ActivityNotFoundException notFound) {
                resultJson.putString(RESULT_REASON, "未安装目标应用或没有可处理该链接的应用");
            } catch (Exception e) {
                resultJson.putString(RESULT_REASON, e.toString());
                Logger.error("Sdk", "openExternalApp 失败: " + e);
            }
            WelneVia.getInstance().sendExtendData(key, resultJson.toString());
        }

        private void writeReview(final Activity activity) {
            try {
                // false means the current channel has no review support. This is only logged, with
                // both channel names, and the host gets no reply.
                if (!reviewHelper.requestReview(activity)) {
                    Logger.error("Sdk", "当前渠道不支持 app_write_review, channel=" +
                            AppConfig.getInstance().getChannel() + ", sdkChannel=" + AppConfig.getInstance().getSdkChannel());
                }
            } catch (LinkageError le) {
                Logger.error("Sdk", "app_write_review 失败: " + le.getMessage());
            } catch (Exception e) {
                ErrorReporter.reportException("WelneViaAndroid", "Sdk_appWriteReview", e);
                Logger.error("Sdk", "app_write_review 失败: " + e.getMessage());
            }
        }

        /**
         * Returns Unit.INSTANCE because openWithCallback takes a Kotlin function returning Unit.
         * refreshState gets false for both flags.
         */
        private static Unit refreshAfterClose(Activity activity1) {
            BambooCore instance = BambooCore.getInstance();
            instance.refreshState(activity1, false, false);
            return Unit.INSTANCE;
        }

        /**
         * Source keys are tried in this order: image_source, imageSource, image_path, imagePath,
         * image_url, imageUrl. A payload with only imageUrl uses it. Each failure path here sends
         * one reply; on success the reply comes later from SaveImageCallback.
         */
        private void saveImage(final Activity activity, String payloadJson) {
            try {
                String payload = payloadJson == null ? "{}" : payloadJson;
                JSONObject object = new JSONObject(payload);
                String imageSource = firstNonEmpty(
                        object.optString("image_source", ""),
                        object.optString("imageSource", ""),
                        object.optString("image_path", ""),
                        object.optString("imagePath", ""),
                        object.optString("image_url", ""),
                        object.optString("imageUrl", ""));
                if (imageSource.length() == 0) {
                    sendSaveImageResult(-1, "image_source is required (or legacy image_path/image_url)");
                    return;
                }
                if (!ShareExtendManager.saveImage(activity, new SaveImageRequest.Builder(imageSource).build(), new SaveImageCallback())) {
                    sendSaveImageResult(-1, "share runtime is unavailable");
                }
            } catch (Exception e) {
                ErrorReporter.reportException("WelneViaAndroid", "Sdk_save_image", e);
                sendSaveImageResult(-1, e.getMessage());
            }
        }
    }

    /** Coordinates role change reporting (realname status, analytics payloads, etc.). */
    private class RoleReporter {
        /** Adds the realname age flag (0 minor, 1 adult) when the user age is known. */
        private void reportRealnameAge(String eventName) throws JSONException {
            // Acts only for role create and enter events. The stored age defaults to -1, which
            // sets nothing. For example, age 18 gives realname_type 1 and age 17 gives 0.
            if (!"bamboo_role_create".equals(eventName)
                    && !"bamboo_role_enter".equals(eventName)) {
                return;
            }
            int age = PreferenceStore.getIntSetting("user_age", -1);
            if (age >= 0) {
                JSONObject otherTrack = new JSONObject();
                otherTrack.put("realname_type", age >= 18 ? 1 : 0);
                BambooAnalytics.get().userSet(otherTrack);
            }
        }

        /**
         * Persists role info and emits the corresponding analytics events.
         *
         * @param info latest role metadata captured from gameplay
         * @param type role update flag describing the scenario (1 create, 2 enter, 3 upgrade)
         */
        public void setRoleInfo(Activity activity, RoleInfo info, int type) {
            try {
                BambooCore instance = BambooCore.getInstance();
                RoleInfo tempInfo = info;
                // The role key joins server and role ids, e.g. server "s1" and role "r9" give
                // "s1_r9".
                String serverId = tempInfo.getServerId() + "_" + tempInfo.getRoleId();
                // Both stored times default to "", which later means the matching property is left
                // out.
                String device_ts = PrefsStore.getString2("bamboo_device_ts", "");
                String account_ctime = PrefsStore.getString2("bamboo_account_ctime_long", "");
                // Create and enter (1 and 2) store the key on BambooCore. The analytics login
                // branch is reached only for type 0 or below, because 1 and 2 are taken above and
                // 3 fails type <= 2.
                if (type == 1 || type == 2) {
                    instance.setRoleKey(serverId);
                } else if (type <= 2) {
                    BambooAnalytics.get().login(serverId);
                }
                // The channel bridge receives the role update for every type, before the analytics
                // properties are built.
                instance.bridge.setRoleInfo(activity, info, type);
                JSONObject json = new JSONObject();
                // A JSON error here skips only the remaining properties. The event is still sent
                // with what was already added.
                try {
                    json.put("open_id", DeviceIdProvider.getOpenId());
                    json.put("server_id", tempInfo.getServerId());
                    json.put("server_name", tempInfo.getServerName());
                    json.put("role_id", tempInfo.getRoleId());
                    json.put("role_name", tempInfo.getRoleName());
                    json.put("role_level", tempInfo.getRoleLevel());
                    json.put("role_balance", tempInfo.getRoleBalance());
                    json.put("vip_level", tempInfo.getVipLevel());
                    json.put("role_power", tempInfo.getRolePower());
                    json.put("role_create_time", BambooAnalytics.get().getAnalyticsSdk().formatRegionTime(tempInfo.getRoleCreateTime()));
                    json.put("role_gender", tempInfo.getRoleGender());
                    json.put("saver_group", tempInfo.getSaverGroup());
                    json.put("server_area", tempInfo.getServerArea());
                    BambooUserInfo userInfo = instance.getUserInfo();
                    if (userInfo != null) {
                        json.put("bamboo_user_id", userInfo.getUserId());
                    }
                    json.put("bamboo_open_id", DeviceIdProvider.getOpenId());
                    // The device launch and account creation times are added, region-formatted,
                    // only when they were stored.
                    if (!"".equals(device_ts)) {
                        json.put("bamboo_device_launch_time", BambooAnalytics.get().getAnalyticsSdk().formatRegionTime(device_ts));
                    }

                    if (!"".equals(account_ctime)) {
                        json.put("bamboo_account_ctime", BambooAnalytics.get().getAnalyticsSdk().formatRegionTime(account_ctime));
                    }
                } catch (JSONException e) {
                    Logger.logUnhandled(e);
                }

                String logUrl = "";
                switch (type) {
                    case 1: {
                        BambooApi.noOpRole(tempInfo, type);

                        // Create sets one-time user properties: the account creation time when
                        // known, then the server and role ids, the role creation time, the user
                        // ids when a user is logged in, the OS, and the stored device launch value
                        // under two names.
                        if (!account_ctime.isEmpty()) {
                            BambooAnalytics.get().userSetOnce(new JSONObject("{\"bamboo_account_ctime\":\""+BambooAnalytics.get().getAnalyticsSdk().formatRegionTime(account_ctime)+"\"}"));
                        }

                        JsonHelper roleData = new JsonHelper();
                        roleData.putString("server_id", tempInfo.getServerId());
                        roleData.putString("role_id", tempInfo.getRoleId());
                        roleData.putString("role_create_time", BambooAnalytics.get().getAnalyticsSdk().formatRegionTime(tempInfo.getRoleCreateTime()));
                        BambooUserInfo userInfo = instance.getUserInfo();
                        if (userInfo != null) {
                            roleData.putString("bamboo_open_id", userInfo.getOpenId());
                            roleData.putInt("bamboo_user_id", userInfo.getUserId());
                        }

                        String launch_time = PrefsStore.getString2("bamboo_device_launch", "");
                        roleData.putString("user_os", "Android");
                        if (!TextUtils.isEmpty(launch_time)) {
                            roleData.putString("bamboo_device_launch", launch_time);
                            roleData.putString("bamboo_device_launch_time", launch_time);
                        }
                        BambooAnalytics.get().userSetOnce(roleData.getJsonObject());

                        logUrl = "bamboo_role_create";
                        break;
                    }
                    case 2: {
                        logUrl = "bamboo_role_enter";

                        // Enter makes this role BambooCore's current role, which openCustomServer
                        // needs before it can open feedback.
                        instance.setCurrentRole(info);
                        BambooApi.noOpRole(tempInfo, type);
                        JsonHelper os1 = new JsonHelper();
                        os1.putString("user_os", "Android");
                        BambooAnalytics.get().userSetOnce(os1.getJsonObject());
                        break;
                    }
                    case 3: {
                        // Upgrade only sets the OS property once; its event carries the same
                        // property set as the others.
                        logUrl = "bamboo_role_upgrade";
                        JsonHelper os2 = new JsonHelper();
                        os2.putString("user_os", "Android");
                        BambooAnalytics.get().userSetOnce(os2.getJsonObject());
                        break;
                    }
                }
                // For types other than 1, 2 and 3 logUrl stays "". reportRealnameAge then does
                // nothing and taEvent receives the empty name.
                try {
                    reportRealnameAge(logUrl);
                    BambooAnalytics.get().taEvent(logUrl, json);
                } catch (Exception e) {
                    ErrorReporter.reportException("WelneViaAndroid", "Sdk_setRoleInfo", e);
                    Logger.logUnhandled(e);
                }
            } catch (Exception e) {
                ErrorReporter.reportException("WelneViaAndroid", "Sdk_setRoleInfo", e);
                Logger.logUnhandled(e);
            }
        }
    }

    /** Reads and writes values scoped to the current account, or to the device when no account is set. */
    private class StorageHelper {
        /**
         * Loads a cached value and reports it through the order listener.
         *
         * @param key preference identifier used in the storage snapshot
         */
        public void getStorage(Activity activity, String key) {
            // The prefix is the open id plus "_" when an open id exists, else the device id plus
            // "_". For example, open id "u1" gives prefix "u1_" for key "gold". A value saved
            // before login under the device prefix is therefore not found after login.
            StorageCallback order = WelneVia.getInstance().getOrderListener();
            String prefix = !DeviceIdProvider.getOpenId().equals("") ? DeviceIdProvider.getOpenId() + "_" : DeviceIdProvider.getDeviceId() + "_";
            PreferenceStore.loadValue(activity.getBaseContext(), prefix, key, order);
        }

        /** Persists a value under the account or device prefix. */
        public void setStorage(Activity activity, String key, String data) {
            Logger.debugWithTag("storage", "set storage key="+key+" value="+data);
            // Uses the same prefix rule as getStorage, so a value is found again only while the
            // open id is in the same state.
            String prefix = !DeviceIdProvider.getOpenId().equals("") ? DeviceIdProvider.getOpenId() + "_" : DeviceIdProvider.getDeviceId() + "_";
            PreferenceStore.saveValue(activity.getBaseContext(), prefix, key, data, true);
        }
    }

    /** Forwards notification requests to the core notification component. */
    private class NotificationHelper {
        /**
         * Forwards the id list to the notification component; a null list is ignored.
         *
         * @param tags list of integer ids supplied by the host
         */
        public void updateBadge(Context context, List<Integer> tags) {
            // A null list is ignored without reaching the notification component.
            if (tags == null) {
                return;
            }
            BambooCore.getInstance().getNotification().cancelNotifications(context, tags);
        }

        /**
         * Shows a notification; ignored when {@code notifyId} is not positive.
         */
        public void showNotification(Activity activity, int notifyId, int channelType, String title, String body, String payload) {
            // Ids of zero or below are dropped without any callback.
            if (notifyId <= 0) {
                return;
            }
            // The small icon comes from the Firebase default notification icon meta-data, and the
            // bundled drawable is used when that entry is absent. The title is passed before the
            // fixed true and the body after it.
            BambooCore.getInstance().getNotification().addNotification(activity, notifyId, channelType, AppInfo.getMetaDataInt(activity, "com.google.firebase.messaging.default_notification_icon", DrawableResources.bamboo_notify_small_icon), title, true, body, payload);
        }
    }

}
