// Stand-in for com.cocos.game.AppActivity, the Activity that Cocos Creator's native Android
// template generates into each game project (no public registry serves it). The SDK's Cocos proxy
// activity extends it and overrides only Activity methods; the real class comes with the game.
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The game's Cocos Activity. No engine runs in this stand-in: its content is an empty frame where
 * the engine's render view would be, so the window is set up when subclasses configure it.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
