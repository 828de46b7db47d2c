package com.example.unity;

import com.unity3d.player.UnityPlayer;
import com.welnevia.BambooApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.GameServerStub;

/**
 * Starts the game's server stand-in, then UnityGameActivity on Robolectric (with BambooApplication
 * as the game's Application), sends it the commands a Unity script sends, and prints what the SDK
 * sends back to the game object through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BambooApplication.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        GameServerStub server = GameServerStub.start(18765);
        try {
            UnityGameActivity game = Robolectric.buildActivity(UnityGameActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            game.setUnityGameObjectName("GameRoot");
            game.requestNotch();
            ShadowLooper.idleMainLooper();
            for (String[] message : UnityPlayer.sentMessages) {
                System.out.println("UnitySendMessage: " + message[0] + "." + message[1] + " " + message[2]);
            }
        } finally {
            server.stop();
        }
    }
}
