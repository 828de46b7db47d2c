/*
 * Robolectric tests for local notifications asked for through BambooCore.showNotification and
 * cancelNotifications. setUp clears the static singletons and the static cancelled-id set by
 * reflection, initialises SdkManager on the test application and registers a listener that records
 * tapped ids. Alarms and shown notifications are read from Robolectric shadows. The tests fire an
 * alarm or tap a notification by handing the saved intent of its PendingIntent straight to the
 * matching receiver.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.account.SdkManager;
import callback.NotificationCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications as a game asks for them through BambooCore (the Unity/Cocos calls). */
@RunWith(RobolectricTestRunner.class)
public class BambooNotificationTest {

    private Application app;
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each static field is set to null so every test builds its singletons again and starts
        // with no cancelled ids.
        clear(BambooCore.class, "instance");
        clear(WelneVia.class, "instance");
        clear(SdkManager.class, "instance");
        clear(BambooNotification.class, "cancelledIds");
        app = RuntimeEnvironment.getApplication();
        SdkManager.getInstance().initApplication(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        shown = shadowOf(app.getSystemService(NotificationManager.class));
        WelneVia.getInstance().setNotifyListener(new NotificationCallback() {
            @Override
            public void onToken(String token) {
            }

            @Override
            public void onClick(String notifyId, Map<String, Object> data) {
                // Each tap appends the notification id, as a string, to clicks.
                clicks.add(notifyId);
            }
        });
    }

    @Test
    public void scheduledNotificationShowsAtItsTimeAndReportsTheTap() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long before = System.currentTimeMillis();
        // Id 7 with a delay of 60: the alarm must trigger at least 60 000 ms after the call, so
        // the delay is taken in seconds.
        BambooCore.getInstance().showNotification(activity, 7, 60, null, "Chest ready", "Open it now");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000L);
        // Nothing is shown before the alarm fires.
        assertEquals(0, shown.size());

        // The alarm is fired by hand: the PendingIntent's saved intent is passed to the alarm
        // receiver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new BambooNotification.AlarmBroadcastReceiver().onReceive(app, fired);
        ShadowLooper.idleMainLooper();

        Notification notification = shown.getNotification(7);
        assertNotNull(notification);
        assertEquals("Chest ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open it now", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap is simulated the same way, through the content intent's saved intent.
        new BambooNotification.StartActivityBroadcastReceiver().onReceive(app, tap);
        assertEquals(Collections.singletonList("7"), clicks);
    }

    @Test
    public void pastTimeShowsAtOnceBadIdIsIgnoredAndCancelDropsTheAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BambooCore core = BambooCore.getInstance();

        // Id 0 is ignored: no alarm is set.
        core.showNotification(activity, 0, 60, null, "No id", "Ignored");
        assertNull(alarms.getNextScheduledAlarm());

        // A negative delay of -5 shows the notification at once and sets no alarm.
        core.showNotification(activity, 3, -5, null, "Late", "Shown now");
        ShadowLooper.idleMainLooper();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("Late", shown.getNotification(3).extras.getString(Notification.EXTRA_TITLE));

        core.showNotification(activity, 4, 60, null, "Later", "Cancelled");
        assertNotNull(alarms.getNextScheduledAlarm());
        // Cancelling drops the shown notification for 3 and the pending alarm for 4.
        core.cancelNotifications(activity, List.of(3, 4));
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(shown.getNotification(3));

        // Id 3, cancelled while only shown, is scheduled again: its alarm still shows it.
        core.showNotification(activity, 3, 60, null, "Again", "Rescheduled");
        new BambooNotification.AlarmBroadcastReceiver().onReceive(app,
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Again", shown.getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void withoutPermissionNothingIsShownOrScheduled() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied, even a past time (-1) shows nothing and sets no alarm.
        BambooCore.getInstance().showNotification(activity, 5, -1, null, "Held", "Until granted");
        ShadowLooper.idleMainLooper();

        assertEquals(0, shown.size());
        assertNull(alarms.getNextScheduledAlarm());
    }

    /**
     * Sets a static field of type to null; it throws if the field is not declared on that class.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
