/*
 * Exercises the "push" extend module through BambooCore.callExtend and reads each answer from an
 * EventSink that stores it as "ok data" or "fail msg". setUp resets the singletons, writes
 * AppConfig's pushMobAppKey by reflection and lets the shadow AlarmManager allow exact alarms. The
 * first test checks the required order: a call before init fails, init fails until the
 * AcceptAgreement preference is true, and only after that do setIconBadge and addLocalNotification
 * succeed. The helpers last and json read the newest answer and parse the JSON that follows its
 * prefix.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import app.account.AppConfig;
import app.account.SdkManager;
import app.cps.PrefsStore;
import callback.EventSink;
import com.mob.pushsdk.MobPush;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** The game's "push" extend calls (init, setIconBadge, addLocalNotification) through BambooCore. */
@RunWith(RobolectricTestRunner.class)
public class PushExtendTest {

    private Application app;
    private Activity activity;
    /**
     * Every extend answer in arrival order, with an "ok " or "fail " prefix that json() strips
     * off.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        clear(BambooCore.class, "instance");
        clear(WelneVia.class, "instance");
        clear(SdkManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
        SdkManager.getInstance().initApplication(app);
        // pushMobAppKey is a private field of the AppConfig singleton, so it is set by reflection
        // to give init a non-empty key.
        Field key = AppConfig.class.getDeclaredField("pushMobAppKey");
        key.setAccessible(true);
        key.set(AppConfig.getInstance(), "test_push_key");
        // Exact alarms are reported as allowed, so a timed local notification can be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WelneVia.getInstance().setExtendsListener(new EventSink() {
            @Override
            public void onSuccess(String modName, String data) {
                results.add("ok " + data);
            }

            @Override
            public void onFail(String modName, String msg) {
                results.add("fail " + msg);
            }
        });
    }

    @Test
    public void initAfterAgreementThenBadgeAndLocalNotification() throws Exception {
        push("{\"action\":\"setIconBadge\",\"data\":{\"badge\":3}}");
        // Before init the badge call is refused with the not-initialised message; passing last()
        // as the message prints the actual answer if the assert fails.
        assertTrue(last(), last().startsWith("fail") && last().contains("请先初始化推送"));

        push("{\"action\":\"init\"}");
        // Init is refused while the agreement preference is unset.
        assertTrue(last(), last().startsWith("fail") && last().contains("隐私协议未同意"));

        // Storing AcceptAgreement as true lets the next init pass; on this first successful init
        // the answer's reused flag is false.
        PrefsStore.putBooleanFrom(app, "AcceptAgreement", true);
        push("{\"action\":\"init\"}");
        JSONObject init = json("ok");
        assertEquals(0, init.getInt("code"));
        assertEquals(false, init.getJSONObject("data").getBoolean("reused"));

        push("{\"action\":\"setIconBadge\",\"data\":{\"badge\":3}}");
        assertEquals(0, json("ok").getInt("code"));
        // The badge count is read back from the push library's static counter.
        assertEquals(3, MobPush.getBadgeCounts());

        // afterTimeInterval 60 schedules notification 42 sixty seconds ahead, and the answer
        // echoes the id as the string "42".
        push("{\"action\":\"addLocalNotification\",\"data\":{\"payload\":{\"notificationID\":\"42\","
                + "\"aps\":{\"alert\":{\"title\":\"Energy full\",\"body\":\"Come back\"},"
                + "\"afterTimeInterval\":60}}}}");
        ShadowLooper.idleMainLooper();
        JSONObject added = json("ok");
        assertEquals(0, added.getInt("code"));
        assertEquals("42", added.getString("notificationID"));
        ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
        // Nothing is shown until the main looper's clock has moved on by the full 60 s.
        assertNull(shown.getNotification(42));

        // idleFor advances the looper's clock by 60 s and runs whatever falls due, which posts
        // notification 42.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Notification notification = shown.getNotification(42);
        assertNotNull(notification);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        // A date that cannot exist, with month 13, day 40 and hour 99, is refused with a message
        // naming dateComponents.
        push("{\"action\":\"addLocalNotification\",\"data\":{\"payload\":{\"notificationID\":\"7\","
                + "\"aps\":{\"alert\":{\"title\":\"T\",\"body\":\"B\"},"
                + "\"dateComponents\":\"2026-13-40 99:00:00\"}}}}");
        assertTrue(last(), last().startsWith("fail") && last().contains("dateComponents"));

        // A negative badge is refused with a message naming data.badge.
        push("{\"action\":\"setIconBadge\",\"data\":{\"badge\":-1}}");
        assertTrue(last(), last().startsWith("fail") && last().contains("data.badge"));

        // An unknown action is answered with "unsupported action".
        push("{\"action\":\"nope\"}");
        assertTrue(last(), last().startsWith("fail") && last().contains("unsupported action"));
    }

    /**
     * Requests go in as JSON strings to the "push" module; answers come back only through the
     * extends listener.
     */
    private void push(String request) {
        BambooCore.getInstance().callExtend(activity, "push", request);
    }

    /**
     * Returns "" before any answer, so the startsWith checks fail with a readable message instead
     * of an index error.
     */
    private String last() {
        return results.isEmpty() ? "" : results.get(results.size() - 1);
    }

    /**
     * For "ok {...}" with prefix "ok", it checks for "ok " and parses substring(3): the prefix
     * length 2 plus 1 for the space.
     */
    private JSONObject json(String prefix) throws Exception {
        String last = last();
        assertTrue(last, last.startsWith(prefix + " "));
        return new JSONObject(last.substring(prefix.length() + 1));
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
