package com.example.cocos;

import com.cocos.lib.JsbBridge;
import com.welnevia.BambooApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.GameServerStub;

/**
 * Starts the game's server stand-in, then CocosGameActivity on Robolectric (with
 * BambooApplication as the game's Application), sends it the script commands a Cocos game sends
 * over the JsbBridge, and prints what the SDK sends back to the script.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BambooApplication.class)
public class CocosHost {

    @Test
    public void run() throws Exception {
        GameServerStub server = GameServerStub.start(18765);
        try {
            Robolectric.buildActivity(CocosGameActivity.class).setup();
            ShadowLooper.idleMainLooper();
            JsbBridge.sendToNative("setGameObjectName", "{\"data\":\"GameRoot\"}");
            JsbBridge.sendToNative("requestNotch", "{}");
            ShadowLooper.idleMainLooper();
            for (String[] message : JsbBridge.sentToScript) {
                System.out.println("sendToScript: " + message[0] + " " + message[1]);
            }
        } finally {
            server.stop();
        }
    }
}
