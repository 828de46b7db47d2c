package com.example.unity;

import com.mibelix.game.BamBooUnityPlayerProxyActivity;

/**
 * The host's part of a Unity game: its launcher Activity is the SDK's Unity proxy activity, which
 * the game's C# scripts call.
 */
public class UnityGameActivity extends BamBooUnityPlayerProxyActivity {

    @Override
    public String getAppId() {
        return "example_app";
    }
}
