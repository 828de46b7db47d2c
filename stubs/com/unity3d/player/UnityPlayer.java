// Stand-in for Unity's exported UnityPlayer class (classes.jar of a Unity Android export), which
// no public registry serves. Only the members this SDK calls are here; the real class comes with
// the game's Unity export.
package com.unity3d.player;

import android.app.Activity;

/**
 * The Unity player. Without the Unity engine there is no scene to deliver messages to.
 */
public class UnityPlayer {

    /** The activity hosting the Unity player; set by the Unity activity, null until then. */
    public static Activity currentActivity;

    /**
     * Calls the method of a game object in the Unity scene with one string argument. No engine is
     * running in this stand-in, so the message is dropped.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
    }
}
