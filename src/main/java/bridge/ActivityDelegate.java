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
 * Receives the host activity's lifecycle and result callbacks along with channel, push, permission
 * and error events.
 */
public interface ActivityDelegate {

    void init(Activity act);
    void release();
    void onBackground(Activity activity);

    /**
     * These take the same names as the Activity lifecycle methods they are called alongside.
     */
    void onStart(Activity activity);
    void onRestart(Activity activity);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onStop(Activity activity);
    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent intent);
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
    void onOptionsChanged(Activity activity, ShareContent options, ShareCallback cb);

    void setEnabled(Activity activity, boolean enable);
    void setForeground(Activity activity, boolean enable);
    void setOptions(Activity activity, boolean startup, boolean alwaysInit);

    void onChannelEvent(Activity activity, String eventType, String eventData);
    void onMessageReceived(Activity activity, String sdkType, String payload);
    /**
     * onTokenChanged and onTagsChanged take a Context rather than an Activity, so they can be
     * called when no activity is at hand.
     */
    void onTokenChanged(Context context, String token);
    void onAliasChanged(Activity activity, String alias);
    void onTagsChanged(Context context, List<Integer> types);
    void onBadgeChanged(Activity activity, int count);

    void requestPermissions(Activity activity, OrderInfo order, RoleInfo roleInfo);
    void onPermissionGranted(String[] channel,int index);

    void onPermissionEvent(Activity activity, int eventType, int status, String permissionId, String channelId, String reason);
    void onRequestRights(Activity activity, RoleInfo roleInfo, int channel);
    void onError(Activity activity, int operation, String msg);
}
