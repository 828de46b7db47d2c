/*
 * Stand-in for the MobTech push SDK (MobPush), a vendor library that is not served by Maven
 * Central. Written from the calls in this project only (telnomex.TelnoMexClient and
 * TelnoMexEventReceiver). There is no push server behind it: no registration id is issued and no
 * remote message arrives; local notifications are shown on the device at their time.
 */
package com.mob.pushsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mob.MobSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push entry points: init, alias, badge, local notifications and message receivers. */
public final class MobPush {
    /** Channel of the local notifications shown by this stand-in. */
    static final String LOCAL_CHANNEL_ID = "mobpush_local";

    private static final List<MobPushReceiver> receivers = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;
    private static volatile boolean showBadge;
    private static volatile int badgeCount;
    private static volatile String alias;

    private MobPush() {
    }

    /** Starts the push service; it needs MobSDK.init first. */
    public static void initTelnoMex() {
        initialized = MobSDK.getContext() != null;
    }

    public static void setShowBadge(boolean show) {
        showBadge = show;
    }

    public static void setAlias(String value) {
        alias = value;
    }

    public static void deleteAlias() {
        alias = null;
    }

    /** The bound alias, or null. */
    public static String getAlias() {
        return alias;
    }

    /** Kept and set as the number of the local notifications shown afterwards. */
    public static void setBadgeCounts(int count) {
        badgeCount = Math.max(0, count);
    }

    public static int getBadgeCounts() {
        return badgeCount;
    }

    /** No push server: the device has no registration id, so the callback gets null. */
    public static void getRegistrationId(MobPushCallback<String> callback) {
        if (callback != null) {
            mainHandler.post(() -> callback.onCallback(null));
        }
    }

    public static void addPushReceiver(MobPushReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public static void removePushReceiver(MobPushReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * Shows the notification at its timestamp (at once when it is past). The callback gets true
     * when the notification was queued, false before init.
     */
    public static void addLocalNotification(MobPushLocalNotification notification,
                                            MobPushCallback<Boolean> callback) {
        Context context = MobSDK.getContext();
        boolean queued = initialized && context != null && notification != null;
        if (queued) {
            long delay = Math.max(0L, notification.getTimestamp() - System.currentTimeMillis());
            mainHandler.postAtTime(() -> show(context, notification),
                    SystemClock.uptimeMillis() + delay);
        }
        if (callback != null) {
            mainHandler.post(() -> callback.onCallback(queued));
        }
    }

    private static void show(Context context, MobPushLocalNotification local) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(LOCAL_CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, LOCAL_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(local.getTitle())
                .setContentText(local.getContent())
                .setAutoCancel(true);
        int number = local.getAndroidBadge() > 0 ? local.getAndroidBadge() : badgeCount;
        if (showBadge && number > 0) {
            builder.setNumber(number);
        }
        manager.notify(local.getNotificationId(), builder.build());
    }
}
