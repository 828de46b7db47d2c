/*
 * Keeps the process running as a dataSync foreground service while downloads run. The static
 * acquire and release methods only send start intents. The shared REF_COUNT changes in
 * onStartCommand, so the count follows the order in which the service receives those intents.
 * Every entry point calls ensureForeground first, because acquire uses startForegroundService and
 * the service must then call startForeground promptly. When the count reaches zero, the service
 * leaves the foreground, keeping or removing the notification, and stops itself.
 */
package com.selteto.common.download.unity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welnevia.NotificationChannelFactory;

import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

/**
 * 后台下载时通过 dataSync 前台服务保持进程活跃，
 * 使用引用计数：{@link #acquire(Context)} 加一，{@link #release(Context, boolean)} 减一，归零后停止服务。
 */
public class BackgroundDownloadKeepAliveService extends Service {

    private static final String TAG = "TorriMexKeepAlive";

    private static final String CHANNEL_ID = "bamboo_bg_download_notify_260714";
    private static final String CHANNEL_NAME = "后台下载";

    /**
     * Used both by startForeground and by the lookup in ensureForeground that takes over a
     * notification left on screen, so the two must stay equal.
     */
    private static final int NOTIFICATION_ID = 12308481;

    private static final String ACTION_ACQUIRE = "com.selteto.common.download.unity.action.ACQUIRE";
    private static final String ACTION_RELEASE = "com.selteto.common.download.unity.action.RELEASE";
    private static final String ACTION_RELEASE_REMOVE = "com.selteto.common.download.unity.action.RELEASE_REMOVE";

    /**
     * Static, so every acquire and release in the process share it, whichever service instance
     * handles them. Example: two acquires give 2; one release gives 1 and the service stays; the
     * second release gives 0 and it stops.
     */
    private static final AtomicInteger REF_COUNT = new AtomicInteger(0);

    /**
     * Per-instance guard, so the repeated ensureForeground calls from onCreate and each
     * onStartCommand call startForeground only once, until stopForegroundCompat clears it.
     */
    private boolean foregroundStarted = false;

    public static void acquire(Context context) {
        Context appCtx = context.getApplicationContext();
        Intent intent = new Intent(appCtx, BackgroundDownloadKeepAliveService.class);
        intent.setAction(ACTION_ACQUIRE);
        try {
            ContextCompat.startForegroundService(appCtx, intent);
        } catch (Exception e) {
            // Failures are logged, not thrown; the service then never sees this acquire, so the
            // count is not raised.
            Logger.warnWithThrowable(TAG, "start foreground service failed", e);
        }
    }

    public static void release(Context context) {
        release(context, false);
    }

    /**
     * @param removeNotification true 同时移除通知；false 仅退出前台状态、保留通知
     */
    public static void release(Context context, boolean removeNotification) {
        Context appCtx = context.getApplicationContext();
        Intent intent = new Intent(appCtx, BackgroundDownloadKeepAliveService.class);
        intent.setAction(removeNotification ? ACTION_RELEASE_REMOVE : ACTION_RELEASE);
        try {
            // A plain start is enough here: if the service is not running, onCreate still enters
            // the foreground before the release is handled.
            appCtx.startService(intent);
        } catch (Exception e) {
            Logger.warnWithThrowable(TAG, "send service release failed", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureForeground();
        String action = intent == null ? null : intent.getAction();
        Logger.info(TAG, "onStartCommand, action=" + action + ", refCount=" + REF_COUNT.get());

        // A missing intent or action changes no count; it stops the service only when nothing
        // holds it.
        if (action == null) {
            if (REF_COUNT.get() <= 0) {
                stopForegroundCompat(true);
                stopSelfResult(startId);
            }
            return START_NOT_STICKY;
        }

        switch (action) {
            case ACTION_ACQUIRE:
                int count = REF_COUNT.incrementAndGet();
                Logger.info(TAG, "acquire keepAlive, refCount=" + count);
                break;
            case ACTION_RELEASE:
            case ACTION_RELEASE_REMOVE:
                int remaining = REF_COUNT.decrementAndGet();
                Logger.info(TAG, "release keepAlive, refCount=" + remaining);
                if (remaining <= 0) {
                    // A release without a matching acquire drives the count below zero; resetting
                    // to 0 means the next acquire starts again from 1.
                    REF_COUNT.set(0);
                    boolean removeNotification = ACTION_RELEASE_REMOVE.equals(action);
                    stopForegroundCompat(removeNotification);
                    // Stops only if this startId is the latest start request, so an acquire that
                    // has already arrived keeps the service alive.
                    stopSelfResult(startId);
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Logger.warn(TAG, "dataSync foreground service timeout, startId=" + startId + ", fgsType=" + fgsType);
        // The system calls this when the dataSync foreground time limit runs out; the service has
        // to leave the foreground and stop.
        stopForegroundCompat(true);
        stopSelfResult(startId);
    }

    private void ensureForeground() {
        if (foregroundStarted) {
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = null;
        if (manager != null) {
            // 复用已存在的同 ID 通知
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                // Only the untagged notification matches, as startForeground posts without a tag;
                // one left behind by a detaching release is reused instead of rebuilt.
                if (sbn.getId() == NOTIFICATION_ID && sbn.getTag() == null) {
                    notification = sbn.getNotification();
                    break;
                }
            }
        }

        if (notification == null) {
            createChannelIfNeeded();
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(resolveSmallIconRes())
                    .setContentTitle("下载资源中...")
                    .setContentText("下载进行中")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
        }

        // From Android Q the foreground type is passed explicitly and must be one the manifest
        // declares for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foregroundStarted = true;
    }

    /**
     * 退出前台状态；removeNotification 为 true 时连通知一并移除，否则仅停止前台（仍为 Service）。
     */
    private void stopForegroundCompat(boolean removeNotification) {
        // Cleared first so a later ensureForeground enters the foreground again. DETACH leaves the
        // notification showing, unbound from the service, where ensureForeground can find it.
        foregroundStarted = false;
        stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
    }

    private void createChannelIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = NotificationChannelFactory.createChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        // Silenced so the ongoing notice plays no sound or vibration.
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    private int resolveSmallIconRes() {
        int icon = getApplicationInfo().icon;
        // 0 means the app declares no icon; a notification needs a valid small icon, so a system
        // download icon is used.
        if (icon == 0) {
            return android.R.drawable.stat_sys_download;
        }
        return icon;
    }
}
