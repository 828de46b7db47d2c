package com.example.cocos;

import com.mibelix.game.BambooCocosProxyActivity;

/**
 * The host's part of a Cocos game: its Activity is the SDK's Cocos proxy activity, which the
 * game's script reaches through the JsbBridge.
 */
public class CocosGameActivity extends BambooCocosProxyActivity {

    @Override
    public String getAppId() {
        return "example_app";
    }
}
