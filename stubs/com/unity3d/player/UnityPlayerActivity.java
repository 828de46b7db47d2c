// Stand-in for Unity's exported UnityPlayerActivity (classes.jar of a Unity Android export), which
// no public registry serves. The SDK's Unity proxy activity extends it and overrides only Activity
// methods; the real class comes with the game's Unity export.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Activity that hosts the Unity player. No engine runs here: it only records itself as the
 * player's current activity, which the SDK reads through {@link UnityPlayer#currentActivity}.
 */
public class UnityPlayerActivity extends Activity {

    /**
     * Unity's own class also creates a UnityPlayer and makes it the content view; this stub shows
     * a blank activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
