/*
 * Starts a Game activity built on BambooCocosProxyActivity against the stub server and talks to it
 * only through JsbBridge. sendToNative plays the script's commands, and JsbBridge.sentToScript
 * records every event sent back as an array of the event name followed by its data. Each test
 * clears that record and lets the host finish starting before it sets the game object name, which
 * the host answers with onInitSuccess. tearDown restores the channel that freshChannelSdk
 * replaced.
 */
package com.mibelix.game;

import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import com.cocos.lib.JsbBridge;
import com.welnevia.BambooApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.GameServerStub;

/** Script commands reach BambooCore through the JsbBridge; results go back to the script. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BambooApplication.class)
public class CocosHostTest {

    /**
     * The smallest host: only the app id is supplied.
     */
    public static class Game extends BambooCocosProxyActivity {
        @Override
        public String getAppId() {
            return "test_app";
        }
    }

    /** The last message the script got for the event, or null. */
    static String[] sent(String event) {
        // Scans under the list's lock from newest to oldest, so an event sent more than once
        // returns its latest message.
        synchronized (JsbBridge.sentToScript) {
            for (int i = JsbBridge.sentToScript.size() - 1; i >= 0; i--) {
                if (JsbBridge.sentToScript.get(i)[0].equals(event)) {
                    return JsbBridge.sentToScript.get(i);
                }
            }
        }
        return null;
    }

    @After
    public void tearDown() throws Exception {
        UnityHostTest.restoreChannel();
    }

    @Test
    public void scriptCommandsComeBackToTheScript() throws Exception {
        UnityHostTest.freshChannelSdk();
        JsbBridge.sentToScript.clear();
        GameServerStub server = GameServerStub.start(18765);
        try {
            Robolectric.buildActivity(Game.class).setup();
            // A condition that is never true makes waitFor use its whole wait, which gives the
            // host's start-up time to finish.
            waitFor(() -> false);
            JsbBridge.sendToNative("setGameObjectName", "{\"data\":\"GameRoot\"}");
            assertNotNull(sent("onInitSuccess"));

            JsbBridge.sendToNative("requestNotch", "{}");
            waitFor(() -> sent("onNotchSuccess") != null);
            // The notch answer is JSON, and its has_notch field is the string "false" here.
            assertEquals("false", new JSONObject(sent("onNotchSuccess")[1]).getString("has_notch"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void storageIsKeptOnTheServerAndLoadedBack() throws Exception {
        UnityHostTest.freshChannelSdk();
        JsbBridge.sentToScript.clear();
        GameServerStub server = GameServerStub.start(18765);
        try {
            Game game = Robolectric.buildActivity(Game.class).setup().get();
            waitFor(() -> false);
            JsbBridge.sendToNative("setGameObjectName", "{\"data\":\"GameRoot\"}");
            // Saves the key coins; the test then waits until the local Game_Sdk preferences hold
            // 120.
            JsbBridge.sendToNative("requestSetStorage", "{\"key\":\"coins\",\"value\":\"120\"}");
            SharedPreferences local = game.getSharedPreferences("Game_Sdk", 0);
            waitFor(() -> local.getAll().containsValue("120"));
            // The game's data is cleared (a new install): the value comes back from the server.
            local.edit().clear().commit();
            JsbBridge.sendToNative("requestStorage", "{\"key\":\"coins\"}");
            waitFor(() -> sent("onStorageNativeSuccess") != null);
            assertEquals("120", sent("onStorageNativeSuccess")[1]);

            // A key that was never saved gets onStorageNativeFailed.
            JsbBridge.sendToNative("requestStorage", "{\"key\":\"never_saved\"}");
            waitFor(() -> sent("onStorageNativeFailed") != null);
            assertNotNull(sent("onStorageNativeFailed"));
        } finally {
            server.stop();
        }
    }
}
