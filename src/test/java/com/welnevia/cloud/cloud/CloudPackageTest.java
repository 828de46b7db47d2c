/*
 * Tests the SDK's cloud and micro-game modes over a CloudTransport that Host implements by
 * recording sent packets and keeping the listener the SDK registers. freshHost rebuilds the
 * channel SDK, sets AppConfig's cloudServerPackage flag by reflection and installs the host as
 * MicroGameManager's platformOverride. In cloud mode, Unity calls through SDKInterface become
 * packets, and the host's replies reach the game object through UnityPlayer.sentMessages. In micro
 * mode, the host's commands run in the SDK and their results go back as packets. tearDown restores
 * the channel and puts the flag back to false.
 */
package com.welnevia.cloud.cloud;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.account.AppConfig;
import app.account.SdkManager;
import com.mibelix.game.UnityHostTest;
import com.unity3d.player.UnityPlayer;
import com.welnevia.BambooApplication;
import com.welnevia.BambooCore;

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
import org.robolectric.shadows.ShadowLooper;

import sdk.game.MicroGameManager;
import transport.ClientListener;
import transport.CloudTransport;

/**
 * The cloud package: the game's Unity calls become packets to the host, and the host's answers
 * come back to the game object through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPackageTest {

    /** The host's side of the channel: records packets, answers through the listener. */
    static class Host implements CloudTransport {
        final List<String> packets = new ArrayList<>();
        /**
         * Set by the SDK through setListener; the tests call its onMessage to play the host's
         * side, so it stays null until the SDK has wired the transport.
         */
        ClientListener listener;

        @Override
        public void init(Activity activity) {
        }

        @Override
        public void setListener(ClientListener listener) {
            this.listener = listener;
        }

        /**
         * Always reports the send as done, so the sender never takes a failure path.
         */
        @Override
        public boolean send(String message) {
            packets.add(message);
            return true;
        }
    }

    @After
    public void tearDown() throws Exception {
        UnityHostTest.restoreChannel();
        // cloudServerPackage lives on the AppConfig singleton, which outlasts the test, so it is
        // reset here.
        Field cloud = AppConfig.class.getDeclaredField("cloudServerPackage");
        cloud.setAccessible(true);
        cloud.set(AppConfig.getInstance(), false);
    }

    /** Fresh SDK and micro-game manager, with the host channel as its platform. */
    private static Host freshHost(boolean cloudPackage) throws Exception {
        UnityHostTest.freshChannelSdk();
        Field cloud = AppConfig.class.getDeclaredField("cloudServerPackage");
        cloud.setAccessible(true);
        cloud.set(AppConfig.getInstance(), cloudPackage);
        Host host = new Host();
        // Installed before any SDK call, so the transport the SDK picks up is this host.
        MicroGameManager.getInstance().platformOverride = host;
        return host;
    }

    @Test
    public void loginGoesToTheHostAndItsAnswerToTheGame() throws Exception {
        Host host = freshHost(true);
        // currentActivity and sentMessages are static on UnityPlayer, so the activity is set and
        // earlier messages are cleared before the calls.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.sentMessages.clear();

        // OnCreate, Init and Login run in this order; Init names "CloudRoot" as the game object
        // that receives the callbacks.
        SDKInterface.OnCreate();
        SDKInterface.Init("CloudRoot");
        SDKInterface.Login();
        JSONObject packet = new JSONObject(host.packets.get(host.packets.size() - 1));
        assertEquals("LOGIN", packet.getString("type"));

        // stated 0 marks a successful reply, and its params become the onLogin payload with userID
        // mapped to uid.
        host.listener.onMessage("{\"type\":\"LOGIN\",\"stated\":0,\"params\":"
                + "{\"userID\":\"42\",\"openId\":\"o42\",\"token\":\"t42\"}}");
        String[] last = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals("CloudRoot", last[0]);
        assertEquals("onLogin", last[1]);
        JSONObject user = new JSONObject(last[2]);
        assertEquals("42", user.getString("uid"));
        assertEquals("o42", user.getString("openId"));
        // Init's own callback was the first message sent to the game object.
        assertEquals("onInit", UnityPlayer.sentMessages.get(0)[1]);
    }

    /** The micro package: the host's commands run in the SDK, whose results go back to the host. */
    @Test
    @Config(application = BambooApplication.class)
    public void hostCommandsRunAndResultsGoBack() throws Exception {
        Host host = freshHost(false);
        // The fresh SdkManager follows the application's activities, as after the game's start.
        SdkManager.getInstance().initApplication(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BambooCore.getInstance().initSdk(activity);
        // The host sends a DEVICE_NOTCH command; the answer has the same type, stated 0, and
        // hasNotch false on the Robolectric device.
        host.listener.onMessage("{\"type\":\"DEVICE_NOTCH\",\"params\":{}}");
        // The answer is posted to the main looper, so the looper is idled before the last packet
        // is read.
        ShadowLooper.idleMainLooper();
        JSONObject packet = new JSONObject(host.packets.get(host.packets.size() - 1));
        assertEquals("DEVICE_NOTCH", packet.getString("type"));
        assertEquals(0, packet.getInt("stated"));
        assertEquals(false, packet.getJSONObject("params").getBoolean("hasNotch"));
    }
}
