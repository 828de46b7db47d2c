/*
 * Schedules local notifications described by Bundles and reports when they are opened.
 * dispatchNotificationBundle stamps ShowTime from ClockTime, then passes the bundle to
 * scheduleNotification, or, without notification permission, queues it in pendingBundles and asks
 * for permission, scheduling the queue on grant. scheduleNotification shows the notification at
 * once when ShowTime has passed and otherwise sets an AlarmManager alarm whose broadcast reaches
 * AlarmBroadcastReceiver, which builds it in a new instance. A tap goes to
 * StartActivityBroadcastReceiver, which starts the launcher activity or, in the foreground, calls
 * notifyEvent itself, while NotificationLifecycleCallbacks reports on activity resume. Alarm
 * handles live per instance in alarmIntents, and cancels that found no handle go to the static
 * cancelledIds that the alarm receiver checks.
 */
package com.welnevia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.account.ActivityUtils;
import app.account.BackKeyListener;
import app.account.DefaultResultCallback;
import app.account.SdkManager;
import log.Logger;
import permissions.PermissionCallback;
import permissions.PermissionHelper;
import app.cps.AppInfo;
import util.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BambooNotification {

    /**
     * Used both when creating the channel and in setChannelId, so the two must stay equal; on API
     * 26+ a notification whose channel does not exist is not shown.
     */
    private final String CHANNEL_ID_PROP_BUILD_OVER = "prop_build_over";

    /**
     * Created lazily on the main looper by postNotification and reused for later posts from this
     * instance.
     */
    private Handler handler;

    /**
     * Fetched lazily by buildNotification, cancelNotifications and createNotificationChannel;
     * notifyNow assumes it is already set, which buildNotification does before it posts.
     */
    private NotificationManager notificationManager;

    /**
     * Kept per instance, so each new instance made by AlarmBroadcastReceiver creates the channel
     * again; the platform accepts creating a channel whose id already exists.
     */
    private boolean channelCreated;

    private boolean lifecycleRegistered = false;

    /**
     * Bundles that arrived without notification permission; they wait here until a grant in
     * flushPendingNotifications schedules them.
     */
    private ArrayList<Bundle> pendingBundles;

    /**
     * Maps notifyId to its alarm PendingIntent so cancelNotifications can cancel it; scheduling
     * the same id again replaces the entry, and only alarms set through this instance appear here.
     */
    private HashMap<Integer, PendingIntent> alarmIntents;

    /**
     * Static so the fresh instance made by AlarmBroadcastReceiver still sees it. It lasts only as
     * long as the process. Each id maps to the time of its cancel, so only alarms scheduled before
     * that time are skipped.
     */
    private static Map<Integer, Long> cancelledIds; // 取消时未找到闹钟的通知id，闹钟触发时据此跳过

    public BambooNotification() {
    }

    /**
     * Builds and posts one notification from the NotifyDataBundle extra, which must be present
     * because the bundle is read without a null check; tapping it sends a broadcast to
     * StartActivityBroadcastReceiver.
     */
    private void buildNotification(Context context, Intent intent) {
        createNotificationChannel(context);

        Bundle bundle = intent.getBundleExtra("NotifyDataBundle");
        // The default small icon applies only when SmallIcon is absent; addNotification always
        // stores one.
        int icon = bundle.getInt("SmallIcon", DrawableResources.bamboo_notify_small_icon);
        String largeIcon = bundle.getString("LargeIcon");
        String title = bundle.getString("NotifyTitle");
        String body = bundle.getString("NotifyMessage");
        // An id of 0, the default, is still posted, but StartActivityBroadcastReceiver ignores the
        // tap because it returns for ids below 1.
        final int notifyId = bundle.getInt("NotifyId", 0);
        Logger.info("Notification", "buildNotification: " + notifyId);

        Intent broadIntent = new Intent();
        broadIntent.setClass(context, StartActivityBroadcastReceiver.class);
        broadIntent.putExtra("NotifyId", notifyId);
        broadIntent.putExtra("NotifyDataBundle", bundle);
        broadIntent.setAction("com.welnevia.BambooNotification_StartActivityBroadcastReceiver");
        // A random request code keeps each notification's PendingIntent distinct; PendingIntents
        // match on request code and Intent equality, which ignores extras, so a shared code would
        // give every tap the first bundle.
        int requestCode = UUID.randomUUID().hashCode();
        PendingIntent contentIntent;
        // API 31+ requires a mutability flag, so FLAG_IMMUTABLE is used there; older versions get
        // FLAG_ONE_SHOT, which lets the intent be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getBroadcast(context, requestCode, broadIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getBroadcast(context, requestCode, broadIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        // Must be set before postNotification, because notifyNow uses it later on the main thread.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setAutoCancel(true);
        builder.setSound(soundUri);
        builder.setContentIntent(contentIntent);

        // Priority applies below API 26; from 26 the channel's importance decides instead.
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(CHANNEL_ID_PROP_BUILD_OVER);
        }

        // Each large-icon path ends in exactly one postNotification: a file path is decoded here
        // synchronously, while a remote image is posted from the loader callback, with or without
        // the bitmap.
        if (largeIcon != null && largeIcon.length() > 0) {
            // A missing LargeIconIsFile counts as a file path.
            boolean largeIconFile = bundle.getBoolean("LargeIconIsFile", true);
            if (largeIconFile) {
                try {
                    // decodeFile returns null for a file it cannot decode, which leaves the
                    // notification without a large icon.
                    Bitmap bitmap = BitmapFactory.decodeFile(largeIcon);
                    builder.setLargeIcon(bitmap);
                } catch (Exception e) {
                    Logger.logUnhandled(e);
                }
            } else {
                ImageLoader.loadBitmap(largeIcon, new DefaultResultCallback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap data) {
                        builder.setLargeIcon(data);
                        postNotification(notifyId, builder);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        postNotification(notifyId, builder);
                    }
                });
                // Return here so the notification is not posted both here and in the callback.
                return;
            }
        }
        postNotification(notifyId, builder);
    }

    /**
     * Shows the bundle now if its ShowTime has passed, otherwise sets a wakeup alarm for ShowTime
     * that will deliver the bundle to AlarmBroadcastReceiver.
     */
    private void scheduleNotification(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction("com.welnevia.BambooNotification_AlarmBroadcastReceiver");
        intent.putExtra("NotifyDataBundle", bundle);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request code in 0..99999, unrelated to notifyId.
        int requestCode = new Random().nextInt(100000);

        // getInt yields 0 when NotifyId is missing, and that 0 then becomes the alarmIntents key.
        Integer notifyId = bundle.getInt("NotifyId");
        long alarmTime = bundle.getLong("ShowTime"); // long类型 时间戳
        // A ShowTime already past, such as a bundle that waited for permission beyond its delay,
        // is built at once; buildNotification reads only the bundle, so this intent's receiver
        // target is unused then. An equal time takes the alarm path, and an alarm for a time not
        // in the future fires right away.
        if (System.currentTimeMillis() > alarmTime) {
            buildNotification(context, intent);
        } else {
            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // set is inexact from API 19, so delivery may come somewhat after ShowTime; RTC_WAKEUP
            // wakes the device for it.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pending);
            if (alarmIntents == null) {
                alarmIntents = new HashMap<>();
            }
            alarmIntents.put(notifyId, pending); //作为取消闹钟的凭证
        }
    }

    /**
     * 跳转
     */
    public static class StartActivityBroadcastReceiver extends BroadcastReceiver {

        /**
         * Handles a tap: with the app in the background it starts the launcher activity carrying
         * NotifyId, and in the foreground it reports notifyEvent itself.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            int notifyId = intent.getIntExtra("NotifyId", -1);
            // Ids of 0 and below are ignored, including the -1 that a missing extra yields.
            if (notifyId <= 0) {
                return;
            }

            // A live current activity becomes the launch context and gets CLEAR_TOP; otherwise the
            // launch comes from a non-activity context, which needs NEW_TASK to start an activity.
            Activity activity = SdkManager.getInstance().getModuleManager().getCurrentActivity();
            Intent startIntent = new Intent();
            startIntent.putExtra("NotifyId", notifyId);
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (context instanceof Activity) {
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                } else {
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } else {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context = activity;
            }
            SdkManager.getInstance().getModuleManager();
            boolean isForeground = ActivityUtils.isAppForeground();
            if (!isForeground) {
                // An empty string comes back when the launch intent has no component, and the
                // check below then skips the launch.
                String className = getLaunchActivityClassName(context);
                if (className != null && className.length() > 0) {
                    try {
                        startIntent.setAction(Intent.ACTION_MAIN);
                        startIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        startIntent.setClassName(AppInfo.getPackageName(), className);
                        startIntent.setComponent(new ComponentName(AppInfo.getPackageName(), className));
                        // The started activity gets NotifyId but no NotifyDataBundle, so
                        // NotificationLifecycleCallbacks reports this tap with a null map once the
                        // activity resumes.
                        context.startActivity(startIntent);
                    } catch (Exception e) {
                        Logger.logUnhandled(e);
                    }
                }
            } else {
                if (notifyId > 0) {
                    intent.putExtra("NotifyId", -1);
                    Bundle bundle = intent.getBundleExtra("NotifyDataBundle");
                    Map<String, Object> notifyMap = null;
                    if (bundle != null) {
                        // NotifyDataMap exists only if whoever built the bundle put it there;
                        // addNotification does not, so its taps report null.
                        notifyMap = (Map<String, Object>) bundle.getSerializable("NotifyDataMap");
                    }
                    WelneVia.getInstance().notifyEvent(String.valueOf(notifyId), notifyMap);
                }
            }
        }
    }

    /**
     * 闹钟
     */
    public static class AlarmBroadcastReceiver extends BroadcastReceiver {

        /**
         * Builds the notification when its alarm fires, unless cancelNotifications recorded a
         * cancel for the id after the alarm was scheduled.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // Only the action set in scheduleNotification is accepted.
            if (!"com.welnevia.BambooNotification_AlarmBroadcastReceiver".equals(action)) {
                return;
            }
            Bundle bundle = intent.getBundleExtra("NotifyDataBundle");
            if (bundle == null) {
                return;
            }
            Integer notifyId = bundle.getInt("NotifyId", 0);
            // Id 0 is never skipped. Each recorded entry suppresses one firing of an alarm that was
            // scheduled (ShowTime less ClockTime) before the cancel.
            Long cancelledAt = cancelledIds == null ? null : cancelledIds.get(notifyId);
            // Example: ClockTime 60 dispatched at T gives ShowTime T+60000, so the left side is T;
            // a cancel recorded at T+10000 is later, so this firing is skipped, while an alarm
            // dispatched after the cancel still shows.
            if (notifyId != 0 && cancelledAt != null
                    && bundle.getLong("ShowTime") - bundle.getInt("ClockTime") * 1000L < cancelledAt) {
                // Removing the entry lets later alarms for the same id show normally.
                cancelledIds.remove(notifyId);
                return;
            }
            // The system creates this receiver, so it has no reference to the scheduling instance;
            // a fresh instance starts with no manager, handler or channel flag.
            BambooNotification notification = new BambooNotification();
            notification.buildNotification(context, intent);
        }
    }

    /**
     * Returns the class name of the package's launcher activity, or an empty string when the
     * launch intent has no component.
     */
    private static String getLaunchActivityClassName(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            return componentName.getClassName();
        }
        return "";
    }

    /**
     * Runs on the main thread through postNotification; notifying again with the same id replaces
     * the shown notification.
     */
    private void notifyNow(int notifyId, Notification.Builder builder) {
        notificationManager.notify(notifyId, builder.build());
    }

    /**
     * Every post, including the one from the ImageLoader callback, is queued on the main looper,
     * so notify always runs on the main thread.
     */
    private void postNotification(int notifyId, Notification.Builder builder) {
        // Handler绑定主线程，在主线程发出通知
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(() -> notifyNow(notifyId, builder));
    }

    /**
     * For each id, cancels its alarm when this instance holds the PendingIntent and removes any
     * shown notification; when there was no PendingIntent, it records the cancel time in
     * cancelledIds for AlarmBroadcastReceiver.
     */
    public void cancelNotifications(Context context, List<Integer> ids) {

        // A null or empty list does nothing, not even fetching the manager.
        if (ids == null || ids.size() <= 0) {
            return;
        }

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        for (int notificationId : ids) {
            boolean hasCancel = false;
            if (alarmIntents != null) {
                PendingIntent pendingIntent = alarmIntents.get(notificationId);
                if (pendingIntent != null) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Cancel matches on the stored PendingIntent, so it stops only the alarm this
                    // instance set for this id.
                    alarmManager.cancel(pendingIntent);
                    hasCancel = true;
                }
            }
            notificationManager.cancel(notificationId);

            // This is also reached for ids that were only being shown; an alarm scheduled after
            // this cancel still fires.
            if (!hasCancel) {
                if (cancelledIds == null) {
                    cancelledIds = new HashMap<>();
                }
                cancelledIds.put(notificationId, System.currentTimeMillis());
            }
        }
    }

    /**
     * The body runs once per instance; below API 26 it only sets the flag, since channels exist
     * only from 26.
     */
    public void createNotificationChannel(Context context) {
        if (channelCreated) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (notificationManager == null) {
                notificationManager = context.getSystemService(NotificationManager.class);
            }

            // The channel name comes from a string id in BambooStringResources.
            String name = context.getString(BambooStringResources.bamboo_core_sdk_prop_build_over);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = NotificationChannelFactory.createChannel(CHANNEL_ID_PROP_BUILD_OVER, name, importance);
            // Notifications in this channel show no launcher badge.
            channel.setShowBadge(false);

            notificationManager.createNotificationChannel(channel);
        }
        channelCreated = true;
    }

    /**
     * clockTime is the delay in seconds before showing; the bundle gets no NotifyDataMap.
     */
    public void addNotification(Activity activity, int notifyId, int clockTime, int icon,
                                String largeIcon, boolean largeIconIsFile, String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putInt("NotifyId", notifyId);
        bundle.putInt("SmallIcon", icon);
        bundle.putString("LargeIcon", largeIcon);
        bundle.putString("NotifyTitle", title);
        bundle.putString("NotifyMessage", body);
        bundle.putBoolean("LargeIconIsFile", largeIconIsFile);
        bundle.putInt("ClockTime", clockTime);

        dispatchNotificationBundle(activity, bundle);
    }

    /**
     * ShowTime is fixed at dispatch, so a bundle that waits for permission keeps its original
     * target time.
     */
    public void dispatchNotificationBundle(Activity activity, Bundle bundle) {
        // 计算时间
        int clockTime = bundle.getInt("ClockTime");
        // Converts seconds to milliseconds in long arithmetic: ClockTime 90 at time N gives
        // N+90000, whereas int multiplication would overflow for delays above 2147483 seconds.
        long alarmTime = System.currentTimeMillis() + (clockTime * 1000L);
        bundle.putLong("ShowTime", alarmTime);

        boolean enabled = PermissionHelper.hasNotificationPermission(activity);

        if (enabled) {
            scheduleNotification(activity, bundle);
        } else {
            if (pendingBundles == null) {
                pendingBundles = new ArrayList<>();
            }
            // Each call made without permission queues its bundle and asks for permission again.
            pendingBundles.add(bundle);
            flushPendingNotifications(activity);
        }
    }

    /**
     * NotificationLifecycleCallbacks reports launches only after this is called; repeated calls on
     * the same instance register one listener.
     */
    public void registerLifecycleCallbacks() {
        if (!lifecycleRegistered) {
            SdkManager.getInstance().registerListener(new NotificationLifecycleCallbacks());
            lifecycleRegistered = true;
        }
    }

    private void flushPendingNotifications(Activity activity) {
        // With no usable activity the bundles stay queued until the next dispatch tries again.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        PermissionHelper.requestNotificationPermission(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (pendingBundles != null && !pendingBundles.isEmpty()) {
                    // Snapshot and clear before scheduling, so each queued bundle is scheduled
                    // once for this grant.
                    ArrayList<Bundle> bundles = new ArrayList<>(pendingBundles);
                    pendingBundles.clear();
                    for (Bundle bundle : bundles) {
                        scheduleNotification(activity, bundle);
                    }
                }
            }

            // On denial the bundles stay in pendingBundles and are retried by the next dispatch.
            @Override
            public void onDenied(List<String> deniedPermissions) {
            }
        });
    }

    /**
     * Listener registered with SdkManager that reports notifications which opened or resumed an
     * activity.
     */
    private static class NotificationLifecycleCallbacks extends BackKeyListener {

        /**
         * Reads the intent's extras through private fields by reflection and returns the bundle's
         * own internal map rather than a copy; returns null when there are no extras or the fields
         * cannot be read.
         */
        private Map<String, Object> getIntentExtrasMap(Intent intent) {
            Bundle bundle = null;
            try {
                Field field = Intent.class.getDeclaredField("mExtras");
                field.setAccessible(true);
                bundle = (Bundle) (field.get(intent));
                if (bundle == null) {
                    return null;
                }
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }

            // noinspection ConstantConditions
            try {
                Field field = BaseBundle.class.getDeclaredField("mMap");
                field.setAccessible(true);
                Map<String, Object> map = (ArrayMap) (field.get(bundle));
                return map;
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
            return null;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // 上报事件
            Intent intent = activity.getIntent();
            int notifyId = intent.getIntExtra("NotifyId", -1);
            Logger.info("Notification", "NotificationActivityLifecycle onActivityStarted " + notifyId);

            if (notifyId > 0) {
                // Resetting NotifyId to -1 stops later resumes of the same activity with this
                // intent from reporting it again.
                intent.putExtra("NotifyId", -1);
                Bundle bundle = intent.getBundleExtra("NotifyDataBundle");
                Map<String, Object> notifyMap = null;
                if (bundle != null) {
                    notifyMap = (Map<String, Object>) bundle.getSerializable("NotifyDataMap");
                }
                WelneVia.getInstance().notifyEvent(String.valueOf(notifyId), notifyMap);
            } else {
                // Otherwise an intent carrying both google.message_id and google.original_priority
                // reports all its extras. The event id is notifyId as text, "-1" when NotifyId is
                // absent, and the intent is not marked, so each resume reports again.
                final String MESSAGE_ID = "google.message_id";
                String messageId = intent.getStringExtra(MESSAGE_ID);
                String originalPriority = intent.getStringExtra("google.original_priority");
                if (!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(originalPriority)) {
                    Map<String, Object> notifyMap = getIntentExtrasMap(intent);
                    printMap(notifyMap);
                    if (notifyMap != null) {
                        WelneVia.getInstance().notifyEvent(String.valueOf(notifyId), notifyMap);
                    }
                }
            }
        }
    }

    /**
     * Logs each entry on its own line only for maps with two or more entries; a one-entry map logs
     * the same "set empty" as an empty one.
     */
    public static void printMap(Map<String, Object> map) {
        try {
            if (map == null) {
                Logger.info("Notification", "printMap:map is null");
            } else {
                Set<Map.Entry<String, Object>> set = map.entrySet();
                if (set.size() > 1) {
                    StringBuilder buffer = new StringBuilder();
                    for (Map.Entry<String, Object> entity : set) {
                        buffer.append(entity.getKey()).append(":").append(entity.getValue()).append("\n");
                    }
                    Logger.info("Notification", "printMap:" + buffer);
                } else {
                    Logger.info("Notification", "printMap:set empty");
                }
            }
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }
}
