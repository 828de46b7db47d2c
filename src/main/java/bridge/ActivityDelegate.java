package bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.account.ShareCallback;
import app.account.ShareContent;
import model.OrderInfo;
import model.RoleInfo;

import java.util.List;

/**
 * The SDK's side of each call the game makes through BambooCore, plus the host activity's result,
 * intent and permission callbacks.
 */
public interface ActivityDelegate {

    void init(Activity act);
    void release();
    void openAppStore(Activity activity);

    void guestUpgrade(Activity activity);
    void openUserCenter(Activity activity);
    void accountInherit(Activity activity);
    void openCustomServer(Activity activity);
    void exit(Activity activity);
    void requestNotch(Activity activity);

    void onNewIntent(Activity activity, Intent intent);
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
    void share(Activity activity, ShareContent content, ShareCallback callback);

    void acceptAgreement(Activity activity, boolean isShowAgreement);
    void enableFloatBall(Activity activity, boolean enable);
    void logout(Activity activity, boolean isLogout, boolean isQuit);

    void callExtend(Activity activity, String key, String data);
    void setStorage(Activity activity, String key, String value);
    /**
     * setLanguage and cancelNotifications take a Context rather than an Activity, so they can be
     * called when no activity is at hand.
     */
    void setLanguage(Context context, String language);
    void getStorage(Activity activity, String key);
    void cancelNotifications(Context context, List<Integer> ids);
    void login(Activity activity, int loginType);

    void pay(Activity activity, OrderInfo order, RoleInfo roleInfo);
    void querySkuDetails(String[] productIds, int skuType);

    void showNotification(Activity activity, int notifyId, int delaySeconds, String iconPath, String title, String message);
    void submitRoleInfo(Activity activity, RoleInfo roleInfo, int type);
    void openPage(Activity activity, int pageType, String url);
}
