/*
 * Two helpers for intents and their source. stripFlags clears the four URI-grant flags from an
 * intent. isCallerExternal reports whether an activity was started by a component of another
 * package, and counts as external any case it cannot tell.
 */
package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

public class ActivityUtils {

    /**
     * 去除意图中携带的URI授权标志
     */
    public static void stripFlags(Intent intent) {
        if (intent != null) {
            //需要去除的Flag
            int checkRemoveFlags =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
            // ANDing with the complement clears just those four bits and keeps every other flag
            // before setFlags replaces the whole set.
            intent.setFlags(intent.getFlags() & ~checkRemoveFlags);
        }
    }

    /**
     * 判断当前Activity是否被外部意图启动的
     */
    public static boolean isCallerExternal(Activity activity) {
        if (activity == null) return true;
        // getCallingActivity is null unless the activity was started for a result, so a plain
        // start counts as external here.
        ComponentName callingActivity = activity.getCallingActivity();

        //没有Caller,视为外部
        if (callingActivity == null) {
            return true;
        }

        String name = callingActivity.getPackageName();
        if (name == null) {
            //这种情况无法判断来源，视为外部
            return true;
        }

        //发出意图的组件所在的应用 和 这个activity所在的应用
        //不是同一个应用，证明是从外部调用的
        if (!name.equals(activity.getPackageName())) {
            return true;
        }

        return false;
    }
}
