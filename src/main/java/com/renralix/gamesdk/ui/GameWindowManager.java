/*
 * Drives the SDK's login, logout, agreement and web pages, which are shown as platform fragments
 * inside the current game activity. Each show method builds a fragment and sends it through
 * showFragmentOnMainThread to replaceFragment. replaceFragment records it in currentFragment and
 * commits a replace into the host's container, adding the "RenralixBackStack" entry when asked.
 * LoginPageCleaner instances, one per activity and kept in activityCallbacks, later pop that entry
 * and strip leftover SDK fragments; a successful replace drops the activity's cleaner so the new
 * page stays. Agreement confirmation uses AndroidX fragment results when the host is a
 * FragmentActivity and SdkFragmentHostActivity otherwise, with answers routed through
 * ConfirmDispatcher.
 */
package com.renralix.gamesdk.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.anti.AntiAddictionManager;
import com.renralix.gamesdk.common.PrefsStore;
import com.selteto.ui.manager.FragmentContainerHost;
import com.selteto.ui.manager.FragmentUiManager;

import app.account.ActivityUtils;
import app.account.AppConfig;
import app.account.BackKeyListener;
import app.account.ResultCallback;
import app.account.SdkManager;
import app.cps.JsonHelper;
import app.cps.ToastUtils;
import app.res2.Callback;
import app.res2.StringRes;

import agreement.ui.AgreementConfirmFragment;
import dialogs.ConfirmDialog;
import log.Logger;
import model.AccountRecord;
import model.AgreementItem;
import model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class GameWindowManager {
    /**
     * Shared by all instances. showGuide creates it lazily and dismissGuide sets it back to null,
     * so only one loading window is referenced at a time.
     */
    private static LoadingGameWindow guideHelper;
    private RenralixSdk.LogoutListener logoutListener;
    /**
     * Weak keys let destroyed activities be collected. An entry means that activity has a
     * LoginPageCleaner that has neither finished cleaning nor been displaced by a newly shown
     * page.
     */
    private final WeakHashMap<Activity, BackKeyListener> activityCallbacks = new WeakHashMap<>();
    /**
     * Holds the last fragment passed to replaceFragment, even when opening it then fails. It is
     * cleared by destroy, and by LoginPageCleaner when the fragment belongs to the cleaned
     * activity's FragmentManager.
     */
    private BaseFragment currentFragment;
    private HashMap<String, Bundle> bundleCache;

    //在主线程中切换Fragment
    private void showFragmentOnMainThread(BaseFragment fragment, boolean addToBackStack) {
        // Fragment transactions must run on the main thread. The operation runs at once when
        // already there, otherwise it is posted, so an off-thread caller returns before the
        // fragment is shown.
        Runnable operation = () -> replaceFragment(fragment, addToBackStack);
        Thread mainThread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            operation.run();
        } else {
            SdkManager.getMainHandler().post(operation);
        }
    }

    public static void showGuideOnMainThread() {
        // Uses the same main-thread hop as showFragmentOnMainThread, for the static loading guide.
        Runnable operation = () -> showGuide();
        Thread mainThread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            operation.run();
        } else {
            SdkManager.getMainHandler().post(operation);
        }
    }

    /**
     * These static accessors let LoginPageCleaner, a separate class in this package, read and
     * change this manager's private state.
     */
    static BaseFragment getCurrentFragment(GameWindowManager manager) {
        return manager.currentFragment;
    }

    static WeakHashMap<Activity, BackKeyListener> getActivityCallbacks(GameWindowManager manager) {
        return manager.activityCallbacks;
    }

    static void setCurrentFragment(GameWindowManager manager, BaseFragment fragment) {
        manager.currentFragment = fragment;
    }

    static int getContainerIdOf(GameWindowManager manager, Activity activity) {
        return manager.getFragmentContainerId2(activity);
    }

    public void registerCurrentActivity() {
        Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        registerActivityCleaner(activity);
    }

    /**
     * Keeps changes to activityCallbacks on the main thread, where replaceFragment and the cleaner
     * also touch the map.
     */
    public void registerActivityCleaner(Activity activity) {
        Runnable operation = () -> registerLoginCleaner(activity);
        Thread mainThread = Looper.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            operation.run();
        } else {
            SdkManager.getMainHandler().post(operation);
        }
    }

    private void registerLoginCleaner(Activity activity) {
        // Invalid activities and ones that already have a cleaner are skipped, so repeated calls
        // leave one cleaner per activity. The new cleaner listens for lifecycle events and is also
        // posted to run once right away.
        if (ActivityUtils.isValid(activity) && !activityCallbacks.containsKey(activity)) {
            LoginPageCleaner cleaner = new LoginPageCleaner(this, activity);
            activityCallbacks.put(activity, cleaner);
            SdkManager.getInstance().registerListener(cleaner);
            SdkManager.getMainHandler().post(cleaner);
        }
    }

    public void showAgreementConfirmWindow(Activity activity, ConfirmClickListener listener) {
        // The public agreement entry points differ only in the items and the auth flag, and null
        // items are passed on unchanged. The WithBackStack variant sets isAuthAgreement to true,
        // which makes agreement links open the auth-protocol web activity.
        openConfirmWindow(activity, null, listener, false);
    }

    public void showAgreementConfirmWindow(Activity activity, List<AgreementItem> agreementItems, ConfirmClickListener listener) {
        openConfirmWindow(activity, agreementItems, listener, false);
    }

    public void showAgreementConfirmWindowWithBackStack(Activity activity, List<AgreementItem> agreementItems, ConfirmClickListener listener) {
        openConfirmWindow(activity, agreementItems, listener, true);
    }

    public void showLoginPrivacy(Context context, boolean closePage) {
        // closePage becomes preferExternalBrowser in openWebPage: true starts WebViewActivity,
        // false pushes a WebViewFragment onto the back stack.
        openPrivacyPage(context, closePage, false);
    }

    public void showLoginUserAgreement(Context context, boolean closePage) {
        openUserAgreementPage(context, closePage, false);
    }

    //alert弹出框
    public void showLoginExpiredDialog(View.OnClickListener onStatusClick) {
        Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        // The dialog appears only when a valid current activity exists; otherwise onStatusClick is
        // never called. The cancel button has no listener, and a touch outside does not dismiss
        // the dialog.
        if (ActivityUtils.isValid(activity)) {
            ConfirmDialog alert = new ConfirmDialog(activity);
            alert.setTitleText("提示");
            alert.setMessageText("登录状态已失效，请重新登录");
            alert.setCancelButton("取消", null);
            alert.setConfirmButton("确认", onStatusClick);
            alert.setCancelableOnTouchOutside(false);
            alert.show();
        }
    }


    public void showLoginFragment(Activity activity, RenralixSdk.PayListener listener) {
        BindPhoneFragment bindPhoneFragment = new BindPhoneFragment();
        bindPhoneFragment.setCallback(listener);
        // Replaces whatever SDK page is current without adding a back-stack entry.
        showFragmentOnMainThread(bindPhoneFragment, false);
    }

    //账号登录
    public void showAccountLogin() {
        Logger.info("GameWindowManager", "showAccountLogin");
        GameSDKImpl.trackEvent("renralix_account_login_show", null);
        showFragmentOnMainThread(new AccountLoginFragment(), false);
    }

    //游客登录
    public void showGuestLogin() {
        GameSDKImpl.trackEvent("renralix_account_guest_show", null);
        showFragmentOnMainThread(new GuestLoginFragment(), false);
    }
    //验证账号
    public void showAccountVerify(Activity activity, ResultCallback<Void> listener) {
        // On success the current SDK window is closed before the listener is told. On error the
        // window stays open.
        ExitFragment fragment = new ExitFragment();
        fragment.setResultCallback(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                destroy();
                listener.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                listener.onError(errorCode, errorMsg);
            }
        });
        showFragmentOnMainThread(fragment, false);
    }

    //最近登录
    public void showRegisterWindow() {
        showFragmentOnMainThread(new RecentAccountFragment(), false);
    }

    //快捷登录
    public void showPhoneQuickRegister(String PhoneNum) {
        Logger.info("GameWindowManager", "showPhoneQuickReg ");
        GameSDKImpl.trackEvent("renralix_phone_reg_show", null);
        PhoneLoginFragment pq = new PhoneLoginFragment();
        // The number goes in as the "PhoneNum" argument only when one is given; a null number
        // leaves the fragment without arguments.
        if (PhoneNum != null) {
            Bundle args = new Bundle();
            args.putString("PhoneNum", PhoneNum);
            pq.setArguments(args);
        }
        showFragmentOnMainThread(pq, false);
    }

    //登出窗口
    public void showLogoutWindow(Activity activity, RenralixSdk.LogoutListener listener) {
        Logger.info("GameWindowManager", "showLogout");
        // With no listener the page goes on the back stack, so back returns to the previous page.
        // With a listener the page replaces without stacking, and the listener is stored for
        // getLogoutListener. Passing null does not clear a listener stored earlier.
        if (listener == null) {
            showFragmentOnMainThread(new LogoutFragment(), true);
        } else {
            this.logoutListener = listener;
            showFragmentOnMainThread(new LogoutFragment(), false);
        }
    }

    public void destroy() {
        Logger.info("GameWindowManager", "destroy");
        // Does nothing when no window is current. Clearing the reference stops a later
        // replaceFragment from comparing against the closed fragment.
        if (currentFragment != null) {
            currentFragment.closeWindow();
            currentFragment = null;
        }

    }

    //登录toast提示
    public void showWelcomeMessage() {
        // App config switch; when it is off, no toast is built.
        if (!AppConfig.getInstance().isShowLoginTitle()) {
            return;
        }
        UserInfo user = GameSDKImpl.get().getCurrentUser();
        String registerName = user.getRegisterName();
        String realName = user.getNickName();
        boolean isTapTapAccount = false;
        // Looks up the current user among the recent accounts to learn the login type and a saved
        // nickname. The first record with the same user id decides, and any exception leaves the
        // values taken from UserInfo.
        try {
            ArrayList<AccountRecord> records = PrefsStore.getRecentAccounts();
            if (records != null) {
                for (AccountRecord record : records) {
                    if (record == null) {
                        continue;
                    }
                    // When the user has no id, every record is skipped.
                    if (user.getUserId() == null || !user.getUserId().equals(record.getUserId())) {
                        continue;
                    }
                    isTapTapAccount = "Taptap".equals(record.getLoginType());
                    if (!TextUtils.isEmpty(record.getNickName())) {
                        realName = record.getNickName();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }

        String showName = null;
        // The displayed name is chosen in this order: the masked nickname for the login type
        // checked above, then the register name, then the UserInfo nickname, then the resource
        // text for an unknown name.
        if (isTapTapAccount && !TextUtils.isEmpty(realName)) {
            showName = maskString(realName);
        } else if (!TextUtils.isEmpty(registerName)) {
            // Register names longer than five characters keep their first three and last two
            // characters around six asterisks, so "abcdefgh" becomes "abc******gh". Names of five
            // characters or fewer are shown whole.
            if (registerName.length() > 5) {
                int head = 3, tail = 2;
                showName = registerName.substring(0, head) + "******" + registerName.substring(registerName.length() - tail);
            } else {
                showName = registerName;
            }
        } else if (!TextUtils.isEmpty(user.getNickName())) {
            showName = user.getNickName();
        } else {
            showName = getResourceString(StringRes.renralix_game_sdk_unknown_name);
        }
        // Both resource strings need a valid current activity, but the toast itself uses the SDK
        // context.
        String welcomeText = String.format(getResourceString(StringRes.renralix_game_sdk_welcome), showName);
        ToastUtils.show(SdkManager.getInstance().getContext(), welcomeText);
    }

    //以下是辅助方法

    private String maskString(String input) {
        // Keeps the first and last characters and replaces the rest with asterisks, so "Alice"
        // gives "A***e". One character becomes "**", and two characters give "**" plus the last
        // one, so short names never show their first character. Null and empty input come back
        // unchanged.
        if (input == null || input.length() == 0) {
            return input;
        }

        int len = input.length();

        // 长度为1
        if (len == 1) {
            return "**";
        }

        // 长度为2
        if (len == 2) {
            return "**" + input.substring(1);
        }

        // 长度>=3
        StringBuilder sb = new StringBuilder();
        sb.append(input.charAt(0));
        for (int i = 0; i < len - 2; i++) {
            sb.append('*');
        }
        sb.append(input.charAt(len - 1));

        return sb.toString();
    }

    //用户协议
    void openUserAgreementPage(Context context, boolean closePage, boolean isAuthAgreement) {
        String appId = AppConfig.getInstance().getAppId();
        String channel = AppConfig.getInstance().getSourceChannel();
        // The page address is built from the configured app id and source channel, both appended
        // as they are.
        String userAgreementUrl = "https://pages.gamestudio.example/userAgreement/" + appId + "/cn/?source_channel=" + channel;
        openWebPage(context, userAgreementUrl, getResourceString(StringRes.renralix_game_sdk_user_protocol),
                closePage, isAuthAgreement);
    }

    //隐私政策
    void openPrivacyPage(Context context, boolean closePage, boolean isAuthAgreement) {
        String appId = AppConfig.getInstance().getAppId();
        String channel = AppConfig.getInstance().getSourceChannel();
        String privacyUrl = "https://pages.gamestudio.example/privacyAgreement/" + appId + "/cn/?source_channel=" + channel;
        openWebPage(context, privacyUrl, getResourceString(StringRes.renralix_game_sdk_privacy_policy), closePage, isAuthAgreement);
    }

    void openWebPage(Context context, String url, String title, boolean preferExternalBrowser, boolean isAuthAgreement) {
        // True starts WebViewActivity as its own screen, using the auth-protocol variant when
        // isAuthAgreement is set. False shows an in-window WebViewFragment on the back stack, so
        // back returns to the previous SDK page.
        if (preferExternalBrowser) {
            if (isAuthAgreement) {
                WebViewActivity.createForAuthProtocol(context, url, title);
            } else {
                WebViewActivity.create(context, url, title);
            }
        } else {
            BaseFragment webPageFragment = WebViewFragment.newInstance(url, title);
            showFragmentOnMainThread(webPageFragment, true);
        }
    }

    public static void dismissGuideAsync() {
        // Always posts, even from the main thread, so the dismissal runs after the current message
        // has finished.
        SdkManager.getMainHandler().post(() -> dismissGuide());
    }

    public static String getResourceString(int id) {
        Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        // Returns an empty string when there is no valid current activity, so text comes back only
        // while a game activity is alive.
        if (ActivityUtils.isValid(activity)) {
            return activity.getString(id);
        } else {
            return "";
        }
    }

    RenralixSdk.LogoutListener getLogoutListener() {
        return logoutListener;
    }

    Bundle getCachedBundle(String key) {
        // The map is created lazily. Each key maps to one Bundle, created empty on first request
        // and returned again later, so changes made by one caller are seen by the next.
        if (bundleCache == null) {
            bundleCache = new HashMap<>();
        }
        Bundle bundle = bundleCache.get(key);
        if (bundle == null) {
            bundle = new Bundle();
            bundleCache.put(key, bundle);
        }
        return bundle;
    }


    private static void showGuide() {
        Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        if (ActivityUtils.isValid(activity)) {
            // The loading window is created once and reused; a second call while it is visible
            // does nothing.
            if (guideHelper == null) {
                guideHelper = new LoadingGameWindow();
            }
            // 判断引导层是否已经显示
            if (guideHelper.isLoadingVisible()) {
                return;
            }
            guideHelper.show(activity);
        }
    }

    private static void dismissGuide() {
        // The field is cleared before dismissing, so a later showGuide creates a fresh window
        // instead of reusing this one.
        LoadingGameWindow helper = guideHelper;
        if (helper != null) {
            guideHelper = null;
            helper.dismiss();
        }
    }


    private void openConfirmWindow(Activity activity, List<AgreementItem> agreementItems,
                                   ConfirmClickListener listener, boolean isAuthAgreement) {
        // resolveActivity may return a different activity than the one passed in. The AndroidX
        // path requires the resolved host to be a FragmentActivity.
        Activity hostActivity = SdkManager.getInstance().getModuleManager().resolveActivity(activity);
        FragmentActivity fragmentActivity = null;
        if (hostActivity instanceof FragmentActivity) {
            fragmentActivity = (FragmentActivity) hostActivity;
        }

        if (fragmentActivity != null) {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            String requestKey = AgreementConfirmFragment.RESULT_KEY;

            // AndroidX hands a stored result to a new listener as soon as it is set, so any
            // earlier unconsumed result is cleared first.
            fragmentManager.clearFragmentResult(requestKey);

            // The listener is tied to the host's lifecycle and fires when AgreementConfirmFragment
            // publishes under RESULT_KEY. It captures the original activity argument, not
            // hostActivity.
            fragmentActivity.getSupportFragmentManager().setFragmentResultListener(requestKey, fragmentActivity,
                    (key, bundle) -> handleConfirmResult(listener, activity, isAuthAgreement, key, bundle));

            AgreementConfirmFragment fragment = AgreementConfirmFragment.newInstance(agreementItems);
            FragmentUiManager.showFragment(fragmentActivity, fragment);

        } else {
            // Hosts without fragment support get a dedicated host activity that takes the items,
            // listener and flag. With no host at all nothing is shown and the listener is never
            // called.
            if (hostActivity != null) {
                SdkFragmentHostActivity.start(hostActivity, agreementItems, listener, isAuthAgreement);
            }
        }
    }

    private void handleConfirmResult(ConfirmClickListener listener, Activity activity, boolean isAuthAgreement, String key, Bundle bundle) {
        // A missing action reads as 0, and a missing item gives a null title and URL.
        // ConfirmDispatcher picks the outcome from the action and uses AgreementCallback for the
        // cases that open pages.
        int action = bundle.getInt(AgreementConfirmFragment.ARG_ACTION_KEY, 0);
        AgreementItem item = getAgreementFromBundle(bundle);
        String targetUrl = item == null ? null : item.getUrl();
        String title = item != null ? item.getTitle() : null;
        ConfirmDispatcher.dispatch(action, title, targetUrl, listener, new AgreementCallback(this, activity, isAuthAgreement));
    }

    private AgreementItem getAgreementFromBundle(Bundle bundle) {
        // The typed getParcelable overload exists from API 33; older releases use the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelable(AgreementConfirmFragment.ARG_AGREEMENT_KEY, AgreementItem.class);
        }
        return bundle.getParcelable(AgreementConfirmFragment.ARG_AGREEMENT_KEY);
    }

    private void replaceFragment(BaseFragment fragment, boolean addToStack) {
        // Returns early when asked for the fragment that is already current while it is attached,
        // not resumed, not being removed and not hidden. A request in any other state commits
        // again.
        if (currentFragment == fragment && !currentFragment.isDetached() &&
                !currentFragment.isResumed() && !currentFragment.isRemoving() && !currentFragment.isHidden()) {
            return;
        }
        // Recorded before the checks below, so currentFragment points to this fragment even when
        // opening fails.
        currentFragment = fragment;
        final Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
        if (ActivityUtils.isValid(activity)) {
            int fragmentContainerId = getFragmentContainerId2(activity);
            // The container must exist in the activity's view tree for replace to attach anything.
            // Failures are reported through onOpenFailed with a reason tag instead of throwing.
            if (activity.findViewById(fragmentContainerId) == null) {
                fragment.onOpenFailed("content_view_missing", null);
                return;
            }
            android.app.FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(fragmentContainerId, fragment);

            if (addToStack) {
                // LoginPageCleaner pops this name inclusively, so every stacked SDK page is
                // removed together.
                transaction.addToBackStack("RenralixBackStack");
            }
            try {
                transaction.commit();
                // Once a new SDK page is committed, the activity's cleaner is dropped and
                // unregistered; otherwise its next run would pop and remove the page just shown.
                BackKeyListener prev = activityCallbacks.remove(activity);
                if (prev != null) {
                    SdkManager.getInstance().unregisterListener(prev);
                }
            } catch (Exception e) {
                // 捕获异常，防止应用崩溃，并通过回调通知上层
                Logger.logUnhandled(e);
                fragment.onOpenFailed("commit", e);
            }
        } else {
            fragment.onOpenFailed("activity_invalid", null);
        }
    }

    private int getFragmentContainerId2(Activity activity) {
        // Hosts that implement FragmentContainerHost choose the container; all other hosts use the
        // window's content view.
        if (activity instanceof FragmentContainerHost) {
            return ((FragmentContainerHost) activity).getFragmentContainerId();
        }
        return android.R.id.content;
    }

    private Context getUiContext() {
        // Prefers the current fragment's context, which is null while that fragment is not
        // attached, and falls back to the resolved activity. The result may still be null.
        Context context = currentFragment != null ? currentFragment.getContext() : null;
        if (context == null) {
            Activity activity = SdkManager.getInstance().getModuleManager().resolveActivity(null);
            if (ActivityUtils.isValid(activity)) {
                context = activity;
            }
        }
        return context;
    }

    public void showToastResource(int resId) {
        try {
            Context context = getUiContext();
            // Without a usable context no toast is shown.
            if (context == null) {
                return;
            }
            ToastUtils.show(context, context.getString(resId));
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }

    public void showToastMessage(String text) {
        try {
            // getUiContext may return null and is passed on unchanged; any exception from
            // ToastUtils is logged.
            ToastUtils.show(getUiContext(), text);
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }

    public void loginByType(String type, Callback<Void> callback) {
        // The login types "auth" and "token" are not tracked. Every type then goes on to the
        // anti-addiction check, which reports back through callback.
        if (!type.equals("auth") && !type.equals("token")) {
            JsonHelper params = new JsonHelper();
            params.putString("zz_login_type", type);
            GameSDKImpl.trackEvent("renralix_account_login", params);
        }
        AntiAddictionManager.startCheck(callback);
    }
}
