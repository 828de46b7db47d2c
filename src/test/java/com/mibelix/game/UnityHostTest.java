/*
 * Drives a Unity-hosting activity under Robolectric against the local game server stub on port
 * 18765, and checks what the SDK sends back to the engine. Static helpers swap in a fresh SDK on a
 * fixed channel, accept the agreement and log in a cached answer, and other tests reuse them.
 * freshChannelSdk saves the config's channel in a static field, and restoreChannel, run from
 * tearDown, puts it back. Each test stops the server in a finally block so the port is free for
 * the next test, and reads results through sent.
 */
package com.mibelix.game;

import static com.renralix.gamesdk.AutoLoginTest.adultAccount;
import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import agreement.ui.PayFragment;
import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.widget.TextView;
import app.account.AppConfig;
import com.renralix.gamesdk.AutoLoginTest;
import com.renralix.gamesdk.SdkReset;
import com.selteto.ui.manager.FragmentUIHostActivity;
import com.unity3d.player.UnityPlayer;
import com.welnevia.BambooApplication;
import com.welnevia.BambooCore;
import com.welnevia.WelneVia;

import callback.Callback;
import callback.EventSink;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import sdk.game.MicroGameManager;
import sdk.resources.IdRes;
import server.GameServerStub;

/**
 * Unity commands reach BambooCore; their results come back through UnitySendMessage. The game's
 * Application is BambooApplication, as the engine hosts require.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BambooApplication.class)
public class UnityHostTest {

    /**
     * Host activity the tests build, answering the app id with a fixed value.
     */
    public static class Game extends BamBooUnityPlayerProxyActivity {
        @Override
        public String getAppId() {
            return "test_app";
        }
    }

    /**
     * Holds the channel between freshChannelSdk and restoreChannel in a single slot. Each
     * freshChannelSdk must be followed by one restoreChannel before the next, or the saved value
     * becomes the test channel itself.
     */
    private static Object savedChannel;

    /** Records what the game's extend listener gets: "module data", or "fail module message". */
    public static List<String> recordExtends() {
        // The listener appends to the same list that is returned, so callers read events as they
        // arrive.
        List<String> events = new ArrayList<>();
        WelneVia.getInstance().setExtendsListener(new EventSink() {
            @Override
            public void onSuccess(String modName, String data) {
                events.add(modName + " " + data);
            }

            @Override
            public void onFail(String modName, String msg) {
                events.add("fail " + modName + " " + msg);
            }
        });
        return events;
    }

    /** Starts the SDK on the "renralix" channel with fresh SDK singletons; see restoreChannel. */
    public static void freshChannelSdk() throws Exception {
        SdkReset.freshSdk();
        // Clears the static instance field of both core singletons by reflection, after SdkReset
        // has cleared the SDK's own, so nothing from an earlier test's init survives.
        for (Class<?> type : new Class<?>[]{BambooCore.class, WelneVia.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field channel = AppConfig.class.getDeclaredField("sdkChannel");
        channel.setAccessible(true);
        // Saved before the overwrite so restoreChannel can put the real value back.
        savedChannel = channel.get(AppConfig.getInstance());
        channel.set(AppConfig.getInstance(), "renralix");
        // Dropped here as well as on restore, so a manager left by an earlier test is also gone.
        dropMicroGameManager();
    }

    /**
     * Puts back the channel that freshChannelSdk replaced (the config outlives a test) and drops
     * the micro-game manager that the test's SDK init set up.
     */
    public static void restoreChannel() throws Exception {
        Field channel = AppConfig.class.getDeclaredField("sdkChannel");
        channel.setAccessible(true);
        channel.set(AppConfig.getInstance(), savedChannel);
        dropMicroGameManager();
    }

    private static void dropMicroGameManager() throws Exception {
        // Both static fields are cleared together; a field name that does not exist makes
        // getDeclaredField throw NoSuchFieldException and fails the test.
        for (String name : new String[]{"instance", "client"}) {
            Field field = MicroGameManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Accepts the agreement as a game's splash screen does before the engine starts
     * (BambooCore.acceptAgreement), and waits for the answer.
     */
    public static void acceptInSplash() throws Exception {
        List<String> events = new ArrayList<>();
        WelneVia.getInstance().setReadyCallback(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                events.add("agreed");
            }

            @Override
            public void onFail(int code, String msg) {
                events.add("fail " + msg);
            }
        });
        // A throwaway activity stands in as the splash screen's host.
        BambooCore.getInstance().acceptAgreement(Robolectric.buildActivity(Activity.class).setup().get(), false);
        // Runs up to five waitFor rounds of about two seconds each (100 × 20 ms), so the answer
        // may take roughly ten seconds before the assert fails.
        for (int i = 0; i < 5 && events.isEmpty(); i++) {
            waitFor(() -> !events.isEmpty());
        }
        // Exactly one "agreed" is required; a failure or a second callback makes the list differ.
        assertEquals(List.of("agreed"), events);
    }

    /** Starts the SDK as an engine host does and logs in the cached answer (BambooCore.login). */
    public static void engineLogin(Activity activity, String answer) throws Exception {
        acceptInSplash();
        BambooCore.getInstance().initSdk(activity);
        // The condition never holds, so waitFor runs all 100 rounds, about two seconds, letting
        // init's background answers land before the login.
        waitFor(() -> false);
        AutoLoginTest.cacheUser(answer);
        // Uses the answer cached just before. The wait ends once the core reports a user, or after
        // about two seconds without one.
        BambooCore.getInstance().login(activity, -1);
        waitFor(() -> BambooCore.getInstance().getUserInfo() != null);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed or not, so the shared config gets its channel back.
        restoreChannel();
    }

    /** The last message Unity got for the method, or null. */
    static String[] sent(String method) {
        // Locks the shared list while scanning. Entries are arrays of object name, method and
        // payload, and the backward scan makes the newest match win.
        synchronized (UnityPlayer.sentMessages) {
            for (int i = UnityPlayer.sentMessages.size() - 1; i >= 0; i--) {
                if (UnityPlayer.sentMessages.get(i)[1].equals(method)) {
                    return UnityPlayer.sentMessages.get(i);
                }
            }
        }
        return null;
    }

    @Test
    public void initAndNotchComeBackToTheGameObject() throws Exception {
        freshChannelSdk();
        // Cleared so messages from earlier tests cannot satisfy the checks below.
        UnityPlayer.sentMessages.clear();
        GameServerStub server = GameServerStub.start(18765);
        try {
            Game game = Robolectric.buildActivity(Game.class).setup().get();
            // Idles about two seconds so init finishes first; its result is then held until the
            // object name is set.
            waitFor(() -> false);
            // The init result waits for the game object name, then goes to that object.
            game.setUnityGameObjectName("GameRoot");
            assertNotNull(sent("onInitSuccess"));
            assertEquals("GameRoot", sent("onInitSuccess")[0]);

            game.requestNotch();
            waitFor(() -> sent("onNotchSuccess") != null);
            // Element 2 is a JSON payload; on the test screen its has_notch comes back as the
            // string "false".
            assertEquals("false", new JSONObject(sent("onNotchSuccess")[2]).getString("has_notch"));
        } finally {
            server.stop();
        }
    }

    /** The notification icon comes from the SDK manifest's meta-data; the game's adds none. */
    @Test
    public void notificationsAreScheduledAndCancelledFromTheGame() throws Exception {
        freshChannelSdk();
        GameServerStub server = GameServerStub.start(18765);
        try {
            // The notification permission is granted before any call, so scheduling is not held
            // back by it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            Game game = Robolectric.buildActivity(Game.class).setup().get();
            // Each shown notification is expected to leave one alarm in the shadow alarm manager.
            ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
            game.showNotification(7, 30, "Chest ready", "Open it now", "");
            game.showNotification(8, 30, "Energy full", "Play again", "");
            // Runs main-looper work before counting, so alarms set from posted tasks are included.
            ShadowLooper.idleMainLooper();
            assertEquals(2, alarms.getScheduledAlarms().size());

            // One call cancels both ids, taking the count from 2 to 0.
            game.cancelNotification(new int[]{7, 8});
            ShadowLooper.idleMainLooper();
            assertEquals(0, alarms.getScheduledAlarms().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void payMakesTheOrderAndOpensThePayPanel() throws Exception {
        freshChannelSdk();
        UnityPlayer.sentMessages.clear();
        GameServerStub server = GameServerStub.start(18765);
        try {
            // The agreement is accepted before the host starts, matching the isShowAgreeInSplash
            // extra it is started with.
            acceptInSplash();
            Game game = Robolectric.buildActivity(Game.class, new Intent().putExtra("isShowAgreeInSplash", "1"))
                    .setup().get();
            waitFor(() -> false);
            game.setUnityGameObjectName("GameRoot");
            // The cached answer lets requestLogin complete without a login window.
            AutoLoginTest.cacheUser(adultAccount(server, "player1"));
            game.requestLogin(-1);
            waitFor(() -> sent("onLoginSuccess") != null);
            assertNotNull(sent("onLoginSuccess"));

            // Of the twenty positional strings, "600" is the amount the panel later shows as
            // ¥6.00, that is 600 hundredths; the rest are passed as given.
            game.requestPay("gem_60", "60 Gems", "", "CNY", "cp-1", "", "", "600", "1", "10", "", "0",
                    "s1", "Server 1", "r1", "Role", "1", "0", "0", "");
            Intent[] panel = new Intent[1];
            // The assignment inside the condition keeps the started intent. getNextStartedActivity
            // removes each intent it returns, so the intent must be saved when it appears. A pay
            // failure also ends the wait.
            waitFor(() -> (panel[0] = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity()) != null || sent("onPayFailed") != null);
            // Checked before panel[0] is used, because a failure ends the wait with no intent.
            assertNull(sent("onPayFailed"));
            assertEquals(FragmentUIHostActivity.class.getName(), panel[0].getComponent().getClassName());
            // Builds the panel from the captured intent, as the system would start it, then finds
            // its PayFragment once the looper is idle.
            PayFragment picker = AutoLoginTest.supportFragment(
                    Robolectric.buildActivity(FragmentUIHostActivity.class, panel[0]).setup().get(), PayFragment.class);
            assertEquals("60 Gems", ((TextView) picker.getView().findViewById(IdRes.tv_product_name)).getText().toString());
            assertEquals("¥6.00", ((TextView) picker.getView().findViewById(IdRes.tv_pay_amount)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
