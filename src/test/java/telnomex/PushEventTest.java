/*
 * Robolectric tests of three push paths: an opened MobPush notification reaching the game's
 * NotificationCallback, local notifications refused before push init, and a content provider
 * switching off HMS auto-init. setUp rebuilds shared state before every test. It resets the
 * WelneVia singleton and the SDK, initialises SdkManager with the Robolectric application, and
 * registers a callback that fills ids and clicks. The first test reads those lists back. Because
 * setUp rebuilds everything, the tests do not depend on the order in which they run.
 */
package telnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import app.account.SdkManager;
import com.renralix.gamesdk.SdkReset;
import callback.NotificationCallback;
import com.huawei.hms.push.HmsMessaging;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.selteto.push.huawei.HuaweiPushAutoInitGuardProvider;
import com.welnevia.WelneVia;
import push.LocalNotifier;
import push.PushResult;
import telnomex.localpush.LocalPushDelegate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Incoming push messages as the game receives them, and the HMS auto-init guard. */
@RunWith(RobolectricTestRunner.class)
public class PushEventTest {

    private Application app;
    /**
     * Filled by the callback registered in setUp, one entry per onClick; ids.get(i) and
     * clicks.get(i) belong to the same click.
     */
    private final List<String> ids = new ArrayList<>();
    private final List<Map<String, Object>> clicks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Sets WelneVia's static instance field to null through reflection, so the getInstance
        // call below builds a fresh object instead of reusing one that an earlier test gave a
        // listener.
        Field instance = WelneVia.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // freshSdk runs before initApplication, so each test initialises the SDK from reset state
        // with the Robolectric application.
        SdkReset.freshSdk();
        SdkManager.getInstance().initApplication(app);
        WelneVia.getInstance().setNotifyListener(new NotificationCallback() {
            @Override
            public void onToken(String token) {
            }

            @Override
            public void onClick(String notifyId, Map<String, Object> data) {
                ids.add(notifyId);
                clicks.add(data);
            }
        });
    }

    @Test
    public void openedPushReachesTheGameAsItsBundle() {
        MobPushNotifyMessage message = new MobPushNotifyMessage();
        message.setMobNotifyId("77");
        message.setMessageId("m-1");
        message.setTitle("Event starts");
        message.setContent("Join now");
        message.setExtrasMap(new HashMap<>(Map.of("page", "shop")));
        message.setChannel(2);

        TelnoMexEventReceiver.INSTANCE.onNotifyMessageReceive(app, message);
        // Receiving a notification must not reach the game; only the opened event below fires
        // onClick.
        assertTrue(ids.isEmpty());

        TelnoMexEventReceiver.INSTANCE.onNotifyMessageOpenedReceive(app, message);
        // Exactly one click with the notify id "77", not the message id "m-1".
        assertEquals(List.of("77"), ids);
        Map<String, Object> data = clicks.get(0);
        assertEquals("opened", data.get("push_event"));
        assertEquals("telnomex", data.get("push_source"));
        assertEquals("Event starts", data.get("push_title"));
        assertEquals("Join now", data.get("push_content"));
        assertEquals("m-1", data.get("push_message_id"));
        // The channel set as 2 must come back as an Integer: assertEquals boxes the literal 2 to
        // Integer, so a Long or a String here would fail.
        assertEquals(2, data.get("push_platform"));
        // Only checks that the string form of the extras contains "shop", so any map or JSON
        // rendering passes.
        assertTrue(String.valueOf(data.get("push_extras")).contains("shop"));
    }

    @Test
    public void beforePushInitTheRuntimeRefusesLocalNotifications() throws Exception {
        Field initialized = LocalPushDelegate.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Forces the LocalPushDelegate singleton's initialized flag off, so the refusal path is
        // taken whatever setUp initialised.
        initialized.set(LocalPushDelegate.INSTANCE, false);
        List<PushResult> results = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // schedule must both return false and report one PushResult through the callback;
        // results.get(0) has code -1.
        assertFalse(LocalNotifier.schedule(activity, "T", "B", 5, 1000, null, null, null, results::add));
        assertEquals(-1, results.get(0).getCode());
        assertFalse(LocalNotifier.setBadge(2));
    }

    @Test
    public void guardProviderTurnsOffHmsAutoInit() {
        // Switched on first so the assertion proves the provider turned it off, rather than it
        // being off by default.
        HmsMessaging.getInstance(app).setAutoInitEnabled(true);
        // setupContentProvider creates the provider and calls its onCreate, the only step between
        // the two HmsMessaging calls.
        Robolectric.setupContentProvider(HuaweiPushAutoInitGuardProvider.class);
        assertFalse(HmsMessaging.getInstance(app).isAutoInitEnabled());
    }
}
