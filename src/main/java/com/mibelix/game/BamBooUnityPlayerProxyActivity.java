/*
 * Exposes public methods that Unity calls by name and forwards each one to a per-activity
 * UnityBridge, to the BambooCore and BambooAnalytics singletons, or to AppConfig and SdkManager.
 * During onCreate a black full-screen view is laid over the content and a 3-second timeout is
 * queued to hide it. requestInit (or the timeout, whichever comes first) hides the view. doInit
 * then initialises the bridge, the window is set up, and the bridge receives a callback that
 * re-applies landscape orientation. onDestroy cancels the timeout, drops the view reference and
 * destroys the bridge, so later overlay calls do nothing.
 */
package com.mibelix.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.account.AppConfig;
import app.account.SdkManager;
import app.cps.WindowUtils;
import com.welnevia.BambooAnalytics;
import com.welnevia.BambooCore;
import com.unity3d.player.UnityPlayerActivity;
import log.Logger;
import model.OrderInfo;
import model.RoleInfo;

/**
 * 供 Unity 调用的 BamBoo SDK 桥接 Activity，启动时显示黑色遮罩，最多 3 秒。
 */
@SuppressLint("NewApi")
public abstract class BamBooUnityPlayerProxyActivity extends UnityPlayerActivity {
    /**
     * Used only by the info log in querySkuDetail.
     */
    private static final String TAG = "unity.support";
    /**
     * One bridge for the activity's lifetime; onDestroy destroys it.
     */
    private final UnityBridge mBridge = new UnityBridge();
    /**
     * Held as one Runnable instance so removeCallbacks can match and cancel the exact object that
     * postDelayed queued.
     */
    private final Runnable mUnityStartupOverlayTimeout = () -> hideUnityStartupOverlay();
    /**
     * Null before onCreate installs it and again after onDestroy; every method that touches it
     * checks for null first.
     */
    private View mUnityStartupOverlay;

    /**
     * 在回调中重新应用横屏方向。
     */
    static void refreshOrientation(BamBooUnityPlayerProxyActivity activity) {
        activity.updateOrientation();
    }

    /**
     * Implemented by subclasses; no method here calls it.
     */
    public abstract String getAppId();

    /**
     * Cancels the pending timeout and hides the view. Calling it again is harmless: removing a
     * Runnable that already ran or was removed does nothing, and GONE stays GONE.
     */
    private void hideUnityStartupOverlay() {
        if (mUnityStartupOverlay == null) return;
        mUnityStartupOverlay.removeCallbacks(mUnityStartupOverlayTimeout);
        mUnityStartupOverlay.setVisibility(View.GONE);
    }

    /**
     * -1 is MATCH_PARENT, so the black view covers the whole content area. Being neither clickable
     * nor focusable, it does not consume touches or keys. If nothing dismisses it earlier, the
     * queued timeout hides it after 3000 ms.
     */
    private void installUnityStartupOverlay() {
        mUnityStartupOverlay = new View(this);
        mUnityStartupOverlay.setBackgroundColor(Color.BLACK);
        mUnityStartupOverlay.setClickable(false);
        mUnityStartupOverlay.setFocusable(false);
        addContentView(mUnityStartupOverlay, new FrameLayout.LayoutParams(-1, -1));
        mUnityStartupOverlay.postDelayed(mUnityStartupOverlayTimeout, 3_000L);
    }

    /**
     * Posting to the view moves the hide onto the UI thread, so callers on other threads may use
     * it. If onDestroy clears the field before the post runs, hideUnityStartupOverlay returns
     * early.
     */
    protected final void dismissUnityStartupOverlay() {
        if (mUnityStartupOverlay == null) return;
        mUnityStartupOverlay.post(() -> hideUnityStartupOverlay());
    }

    /**
     * Sets landscape only when AppConfig says landscape and WindowUtils returns any orientation
     * other than 0; otherwise the activity keeps its current request.
     */
    private void updateOrientation() {
        if (AppConfig.getInstance().isLandscape()
                && WindowUtils.getScreenOrientation(this)
                != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void acceptAgreement(boolean accepted) {
        BambooCore.getInstance().acceptAgreement(this, accepted);
    }

    /**
     * Gives 0 when isFuncSupport rejects funcType, else opens that page with a null parameter and
     * gives 1. Here isFuncSupport accepts every value, so only a subclass override yields 0.
     */
    public int callFunc(int funcType) {
        Logger.debugWithTag("bamboounity", "is called:FuncType:" + funcType + ",isFuncSupport:" + isFuncSupport(funcType));
        if (!isFuncSupport(funcType)) return 0;
        mBridge.openPageRequest(this, funcType, null);
        return 1;
    }

    /**
     * The id array goes unchanged to the bridge's openRoleList.
     */
    public void cancelNotification(int[] notificationIds) {
        mBridge.openRoleList(this, notificationIds);
    }

    public void customServer() {
        mBridge.openCustomServer(this);
    }

    /**
     * Invoked from onCreate after the overlay exists. Comparing from the literal side means a
     * missing extra is treated as "not 1" instead of throwing; only "1" sets the agreement to
     * accepted.
     */
    public void doInit() {
        Logger.debugWithTag("bamboo_unity", "doInit");
        mBridge.init(this);
        String stringExtra = getIntent().getStringExtra("isShowAgreeInSplash");
        if ("1".equals(stringExtra)) {
            mBridge.setAgreementAccepted(true);
        }
    }

    public void enableFloatBall(boolean enable) {
        mBridge.toggleFloat(this, enable);
    }

    /**
     * System.exit(0) ends the process right after finish() merely requests teardown, so lifecycle
     * callbacks such as onDestroy may not run.
     */
    public void exitGame() {
        Logger.debugWithTag("bamboounity", "调用了exitGame()");
        finish();
        System.exit(0);
    }

    public String getBBPresetProperties() {
        return BambooAnalytics.get().getPresetJson();
    }

    public String getChannelName() {
        return AppConfig.getInstance().getSdkChannel();
    }

    /**
     * Always returns an empty string.
     */
    public String getDeviceID() {
        return "";
    }

    public int getProcessMemory() {
        return BambooCore.getInstance().getProcessMemory(this);
    }

    /**
     * Always returns an empty string.
     */
    public String getUserId_2() {
        return "";
    }

    /**
     * Accepts every funcType; a subclass must override it for callFunc to return 0.
     */
    public boolean isFuncSupport(int funcType) {
        return true;
    }

    public void logMulti(String events) {
        BambooAnalytics.get().logEventMulti(this, events);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debugWithTag("bamboo_unity", "onActivityResult");
        BambooCore.getInstance().onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SdkManager.getInstance().onResume();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        installUnityStartupOverlay();
        doInit();
        WindowUtils.setupWindow(getWindow());
        mBridge.setPendingCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        BamBooUnityPlayerProxyActivity.refreshOrientation(BamBooUnityPlayerProxyActivity.this);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timeout and clearing the field makes any later timeout or posted dismiss
        // a no-op.
        if (mUnityStartupOverlay != null) {
            mUnityStartupOverlay.removeCallbacks(mUnityStartupOverlayTimeout);
            mUnityStartupOverlay = null;
        }
        mBridge.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == 4) {
            Logger.debugWithTag("bamboo_unity", "KeyEvent.KEYCODE_BACK");
            mBridge.backDownListener.onSuccess();
        }
        return SdkManager.getInstance().getModuleManager().onKeyDown(keyCode, keyEvent) || super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debugWithTag("bamboo_unity", "onNewIntent");
        BambooCore.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BambooCore.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debugWithTag("bamboo_unity", "onRequestPermissionsResult");
    }

    @Override
    protected void onResume() {
        super.onResume();
        BambooCore.getInstance().onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SdkManager.getInstance().setDebugMode(hasFocus);
    }

    public void openAppStore() {
        mBridge.openQuickLogin(this);
    }

    public void openPage(int pageType, String param) {
        mBridge.openPageRequest(this, pageType, param);
    }

    /**
     * The comma-separated ids are split before the bridge call: "x,y" gives two ids, trailing
     * empty entries are dropped, and null throws.
     */
    public void querySkuDetail(String skuIds) {
        Logger.info(TAG, "querySkuDetail: " + skuIds);
        mBridge.querySkusAsync(this, skuIds.split(","));
    }

    public void requestAccountInherit() {
        mBridge.requestAccountInherit(this);
    }

    public void requestExit() {
        mBridge.exitApp(this);
    }

    public void requestExtend(String type, String data) {
        mBridge.setUserExtraAsync(this, type, data);
    }

    public void requestGuestUpgrade() {
        Logger.debugWithTag("bamboo_unity", "requestGuestUpgrade");
        mBridge.requestGuestUpgrade(this);
    }

    /**
     * Hides the overlay through a post, then initialises the bridge again, since onCreate already
     * called init through doInit; the agreement extra is not read here.
     */
    public void requestInit() {
        dismissUnityStartupOverlay();
        mBridge.init(this);
    }

    public void requestLogin(int loginType) {
        mBridge.login(this, loginType);
    }

    public void requestLogout() {
        mBridge.logoutFromUi(this);
    }

    public void requestLogoutWithoutPop() {
        mBridge.logoutQuietly(this);
    }

    public void requestNotch() {
        mBridge.requestNotch(this);
    }

    /**
     * count, price, ratio and payType are parsed in that order with Integer.parseInt. "30" becomes
     * 30, but null, "" or "1.5" throws NumberFormatException before payAsync.
     */
    public void requestPay(
            String productId,
            String productName,
            String productDesc,
            String currency,
            String cpOrderId,
            String notifyUrl,
            String extraParams,
            String price,
            String count,
            String ratio,
            String productType,
            String payType,
            String serverId,
            String serverName,
            String roleId,
            String roleName,
            String roleLevel,
            String vipLevel,
            String balance,
            String roleExtra) {
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setProductId(productId);
        orderInfo.setProductName(productName);
        orderInfo.setProductDesc(productDesc);
        orderInfo.setCurrency(currency);
        orderInfo.setCpOrderId(cpOrderId);
        orderInfo.setNotifyUrl(notifyUrl);
        orderInfo.setExtraParams(extraParams);
        orderInfo.setCount(Integer.parseInt(count));
        orderInfo.setPrice(Integer.parseInt(price));
        orderInfo.setRatio(Integer.parseInt(ratio));
        orderInfo.setProductType(productType);
        orderInfo.setPayType(Integer.parseInt(payType));

        // The payment carries only these role fields; the others keep RoleInfo's defaults.
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setBalance(balance);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setExtra(roleExtra);

        mBridge.payAsync(this, orderInfo, roleInfo);
    }

    public void requestRestartActivity() {
        Logger.debugWithTag("bamboo_unity", "requestRestartActivity2");
        mBridge.restartApp(this);
    }

    public void requestSetLanguage(String language) {
        mBridge.setLanguageAsync(this, language);
    }

    public void requestSetStorage(String key, String value) {
        mBridge.submitRoleDataAsync(this, key, value);
    }

    public void requestStorage(String key) {
        mBridge.openWebPageAsync(this, key);
    }

    /**
     * Only updateType is parsed; a non-integer value throws before updateRoleInfoAsync, while
     * every other field is passed as given.
     */
    public void requestUpdateRole(
            String serverId,
            String serverName,
            String roleId,
            String roleName,
            String roleLevel,
            String vipLevel,
            String balance,
            String partyName,
            String roleCreateTime,
            String professionId,
            String extra,
            String gender,
            String power,
            String profession,
            String partyId,
            String partyRoleId,
            String friendList,
            String levelUpTime,
            String updateType) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setBalance(balance);
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setLevelUpTime(levelUpTime);
        roleInfo.setExtra(extra);
        roleInfo.setPartyName(partyName);
        roleInfo.setRoleCreateTime(roleCreateTime);
        roleInfo.setProfessionId(professionId);
        roleInfo.setGender(gender);
        roleInfo.setPower(power);
        roleInfo.setProfession(profession);
        roleInfo.setPartyId(partyId);
        roleInfo.setPartyRoleId(partyRoleId);
        roleInfo.setFriendList(friendList);

        int type = Integer.parseInt(updateType);
        mBridge.updateRoleInfoAsync(this, roleInfo, type);
    }

    public void setBBSuperProperties(String properties) {
        mBridge.trackEventJsonAsync(this, properties);
    }

    /**
     * Does nothing with its argument.
     */
    public void setIsOpenAuth(int isOpen) {}

    public void setUnityGameObjectName(String name) {
        mBridge.setGameObjectName(name);
    }

    public void sharedApp() {
        mBridge.shareDefaultAsync(this);
    }

    public void sharedLink(String title, String link) {
        mBridge.shareTextAsync(this, title, link);
    }

    public void sharedPictureLocal(String title, String path) {
        mBridge.shareImageAsync(this, title, path);
    }

    public void sharedPictureUrl(String title, String url) {
        mBridge.shareFileAsync(this, title, url);
    }

    public void sharedVideo(String title, String content, String videoPath) {
        mBridge.shareLinkAsync(this, title, content, videoPath);
    }

    /**
     * Only logs; nothing is displayed.
     */
    public void showMsg(String msg) {
        Logger.debugWithTag("unity.support fromUnity", msg);
    }

    /**
     * Every argument, delay included, goes to showAlertAsync unchanged.
     */
    public void showNotification(int notificationId, int delay, String title, String content, String extra) {
        mBridge.showAlertAsync(this, notificationId, delay, title, content, extra);
    }

    public void taEvent(String eventName, String properties) {
        mBridge.trackEventAsync(this, eventName, properties);
    }

    public void taUserAdd(String properties) {
        mBridge.trackUserAddAsync(this, properties);
    }

    public void taUserAppend(String properties) {
        mBridge.trackUserAppendAsync(this, properties);
    }

    public void taUserDelete() {
        mBridge.trackUserDeleteAsync(this);
    }

    public void taUserSet(String properties) {
        mBridge.trackUserSetAsync(this, properties);
    }

    public void taUserSetOnce(String properties) {
        mBridge.trackUserSetOnceAsync(this, properties);
    }

    public void taUserUniqAppend(String properties) {
        mBridge.trackUserUniqAppendAsync(this, properties);
    }

    public void taUserUnset(String properties) {
        mBridge.trackUserUnsetAsync(this, properties);
    }

    /**
     * Calls BambooAnalytics directly, bypassing the bridge.
     */
    public void timeEvent(String eventName) {
        BambooAnalytics.get().timeEvent(eventName);
    }

    public void userCenter() {
        mBridge.openUserCenterAsync(this);
    }

    /**
     * Here param is only logged and funcType only gates the call; an accepted type always opens
     * the custom server and returns 1.
     */
    public int callFunc(int funcType, String param) {
        Logger.debugWithTag("bamboounity", "is called:" + param);
        if (!isFuncSupport(funcType)) return 0;
        // isFuncSupport runs once more just to build this log message.
        Logger.debugWithTag("bamboounity", "is isFuncSupport:" + isFuncSupport(funcType));
        mBridge.openCustomServer(this);
        return 1;
    }
}
