package com.example.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.GameServerStub;

/**
 * Starts the game's server stand-in on 127.0.0.1:18765 (where app_config.json points the SDK), then
 * GameActivity on Robolectric, the Android host of this example, and runs its main looper so that
 * the SDK's callbacks arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        GameServerStub server = GameServerStub.start(18765);
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            ShadowLooper.idleMainLooper();
        } finally {
            server.stop();
        }
    }
}
