/*
 * Builds and launches an intent for the FOLLOWING_SHARE action in the tv.danmaku.bili package,
 * after checking through ShareManager that the installed package supports it. The image variant
 * turns each path in share_images into a content URI from the FileProvider, grants read access and
 * attaches the items as ClipData. When support is missing, the calling activity finishes and
 * failure code 100 is sent through ShareManager. Otherwise the result returns to the calling
 * activity through startActivityForResult with the given request code.
 */
package com.bilibili.bplus.followingshare;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bilibili.bplus.followingshare.content.FileProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ShareLauncher {
    /**
     * 打开分享页面（分享带图动态使用）
     *
     * @param activity    上下文
     * @param data        分享需要的图片、描述等信息
     * @param requestCode requestCode
     */
    protected void startShareWithImages(Activity activity, Bundle data, int requestCode) {
        if (ShareManager.isDynamicShareSupported(activity)) {
            Intent intent = new Intent();
            // Copying the extras first is what lets the share_images array be read back from the
            // intent below.
            intent.putExtras(data);
            intent.setAction("tv.danmaku.bili.intent.action.FOLLOWING_SHARE");
            intent.setPackage("tv.danmaku.bili");
            String[] images = intent.getStringArrayExtra("share_images");

            // With no images, the intent is sent without ClipData or the read-grant flag.
            if (null != images && images.length > 0) {
                List<ClipData.Item> list = new ArrayList<>(images.length);
                // Content URIs are built under the SDK's one share FileProvider authority: the app
                // package name plus a fixed suffix, e.g. com.example.app.selteto.share.fileprovider.
                String authority = activity.getApplication().getPackageName() + ".selteto.share.fileprovider";
                for (String item : images) {
                    list.add(createClipItem(activity, authority, item));
                }

                // ClipData needs its first item in the constructor, so list.get(0) seeds it and
                // the loop adds the rest; the length check above keeps index 0 valid.
                String[] types = {ClipDescription.MIMETYPE_TEXT_URILIST, ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData clipData = new ClipData(new ClipDescription("share_images", types), list.get(0));
                for (int i = 1; i < list.size(); i++) {
                    clipData.addItem(list.get(i));
                }
                // This flag extends read access to every URI held in the ClipData for the
                // receiving activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(clipData);
            }
            activity.startActivityForResult(intent, requestCode);
        } else {
            // The host activity is finished here because no result will come back to it.
            activity.finish();
            ShareManager.getInstance().notifyFailed(100, activity.getString(ShareResources.bili_dynamic_following_version_not_support));
        }
    }

    /**
     * 打开分享页面（分享纯文本动态使用）
     *
     * @param activity    上下文
     * @param data        分享需要的描述等信息
     * @param requestCode requestCode
     */
    protected void startShare(Activity activity, Bundle data, int requestCode) {
        if (ShareManager.isDynamicShareSupported(activity)) {
            Intent intent = new Intent();
            intent.putExtras(data);
            intent.setAction("tv.danmaku.bili.intent.action.FOLLOWING_SHARE");
            intent.setPackage("tv.danmaku.bili");
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.finish();
            ShareManager.getInstance().notifyFailed(100, activity.getString(ShareResources.bili_dynamic_following_version_not_support));
        }
    }

    /**
     * 创建剪切板图片内容
     *
     * @param context   上下文
     * @param authority authority
     * @param image     图片地址
     * @return 剪切板图片项
     */
    private static ClipData.Item createClipItem(Context context, String authority, String image) {
        ClipData.Item item;
        try {
            // A path that does not exist, or any failure while building the URI, falls through to
            // an item that holds the raw path as text.
            File file = new File(image);
            if (file.exists()) {
                Uri uri = FileProvider.getUriForFile(context, authority, file);
                // Grants the target package read access directly, in addition to the intent flag.
                context.grantUriPermission("tv.danmaku.bili", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                item = new ClipData.Item(uri);
                return item;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                // The exception is also passed to the CrashReport class if it can be loaded; going
                // through reflection keeps that class optional, and any failure there is ignored.
                Class clazz = Class.forName("com.tencent.bugly.crashreport.CrashReport");
                Method method = clazz.getDeclaredMethod("postCatchedException", Throwable.class);
                method.setAccessible(true);
                method.invoke(null, e);
            } catch (Throwable ignore) {
            }
        }
        return new ClipData.Item(image);
    }
}
