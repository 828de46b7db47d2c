/*
 * Posts local notifications and reads their id, title and body back out of an Intent or a
 * WorkManager Data, using the same three keys for both. The readers return 0 or null on a null
 * source, so a receiver can read first and post second without its own null checks.
 * showNotification registers the channel on Android 8.0 and later, builds an auto-cancelling
 * notification, and attaches a tap action that opens the launcher activity with the id as an
 * extra.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import android.os.Build;

import com.welnevia.BambooStringResources;
import com.welnevia.DrawableResources;
import com.welnevia.NotificationChannelFactory;

import log.Logger;

/**
 * Shows the local notifications that fire through LocalNotificationAlarmReceiver (and
 * LocalNotificationWorker), and reads their id, title and body from the firing intent.
 */
public final class NotificationScheduler {

    private static final String TAG = "NotificationScheduler";

    /** Extra keys of the firing intent. */
    public static final String KEY_ID = "notification_id";
    public static final String KEY_TITLE = "notification_title";
    public static final String KEY_BODY = "notification_body";

    /** Same channel as BambooNotification's local notifications. */
    private static final String CHANNEL_ID = "prop_build_over";

    private NotificationScheduler() {
    }

    /** The notification id of the intent; 0 when the intent or the extra is missing. */
    public static int idFromIntent(Intent intent) {
        return intent == null ? 0 : intent.getIntExtra(KEY_ID, 0);
    }

    /** The title of the intent, or null. */
    public static String titleFromIntent(Intent intent) {
        return intent == null ? null : intent.getStringExtra(KEY_TITLE);
    }

    /** The body text of the intent, or null. */
    public static String bodyFromIntent(Intent intent) {
        return intent == null ? null : intent.getStringExtra(KEY_BODY);
    }

    /** The same three values from a WorkManager job's input. */
    public static int idFromData(Data data) {
        return data == null ? 0 : data.getInt(KEY_ID, 0);
    }

    public static String titleFromData(Data data) {
        return data == null ? null : data.getString(KEY_TITLE);
    }

    public static String bodyFromData(Data data) {
        return data == null ? null : data.getString(KEY_BODY);
    }

    /**
     * Posts the notification under id; a later one with the same id replaces it. Tapping it opens
     * the app's launcher activity.
     */
    public static void showNotification(Context context, String title, String body, int id) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; the notification is then skipped with a warning rather
        // than failing.
        if (manager == null) {
            Logger.warn(TAG, "showNotification: no NotificationManager, id=" + id);
            return;
        }
        Notification.Builder builder;
        // Android 8.0 (API 26) and later require a channel for every notification; older releases
        // build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an existing channel again changes nothing.
            NotificationChannel channel = NotificationChannelFactory.createChannel(CHANNEL_ID,
                    context.getString(BambooStringResources.bamboo_core_sdk_prop_build_over),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(DrawableResources.bamboo_notify_small_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // notification is then posted with no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // Lets the opened activity tell which notification launched it.
            launch.putExtra("NotifyId", id);
            // The id doubles as the request code, so each id gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the extra when an id is reused, and Android 12 and
            // later require FLAG_IMMUTABLE or FLAG_MUTABLE to be given.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
        Logger.info(TAG, "showNotification: id=" + id);
    }
}
