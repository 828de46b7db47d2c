/*
 * Keeps one process-wide ShareManager that holds the callback of the latest share, starts
 * ShareTransFormActivity with the share content packed into extras, and relays the outcome to that
 * callback on the main thread. share must run first, because the notify methods do nothing while
 * the callback is null. Support is judged from a meta-data integer in the tv.danmaku.bili package.
 */
package com.bilibili.bplus.followingshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import sharecontent.ShareContent;

public class ShareManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ShareManager instance;

    private ShareManager() {}

    /**
     * Replaced by each share call, so an earlier callback stops being notified.
     */
    private ShareCallback callback;

    public static ShareManager getInstance() {
        if (null == instance) {
            synchronized (ShareManager.class) {
                if (null == instance) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when the package is installed and its
     * tv.danmaku.bili_dynamic_share_version meta-data is above 0; a missing key reads as 0 and
     * gives false.
     */
    public static boolean isDynamicShareSupported(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("tv.danmaku.bili",
                    PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                int version = applicationInfo.metaData.getInt("tv.danmaku.bili_dynamic_share_version");
                return version > 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void share(Activity activity, ShareContent content, ShareCallback callback) {
        ShareManager.getInstance().callback = callback;
        activity.overridePendingTransition(0, 0);
        activity.startActivity(buildShareIntent(activity, content));
    }

    protected void notifyCancelled() {
        if (null != callback) {
            // Posting to the main looper lets these be called from any thread while the callback
            // itself runs on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            });
        }
    }

    protected void notifyFailed(final int code, final String message) {
        if (null != callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(code, message);
                }
            });
        }
    }

    protected void notifySucceeded() {
        if (null != callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    /**
     * share_type 1 sends ShareTransFormActivity down the image path even when content has no
     * images; a null content still yields the two flags and the SDK version.
     */
    private static Intent buildShareIntent(Activity activity, ShareContent content) {
        Intent intent = new Intent(activity, ShareTransFormActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("share_publish", true);
        bundle.putBoolean("need_init_app", true);
        if (null != content) {
            bundle.putString("share_description", content.getDescription());
            bundle.putStringArray("share_images", content.getImages());
            bundle.putString("share_from", content.getFrom());
            bundle.putString("share_extension", content.getExtension());
            bundle.putLong("share_biz_id", content.getBizId());
            bundle.putInt("share_biz_type", content.getBizType());
        }
        //SDK 版本号
        bundle.putInt("share_sdk_version", 1);
        intent.putExtras(bundle);
        intent.putExtra("share_type", 1);
        return intent;
    }
}
