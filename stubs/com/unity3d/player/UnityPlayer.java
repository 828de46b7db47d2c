// Stand-in for Unity's exported UnityPlayer class (classes.jar of a Unity Android export), which
// no public registry serves. Only the members this SDK calls are here; the real class comes with
// the game's Unity export.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The Unity player. Without the Unity engine there is no scene to deliver messages to: each
 * message is kept in {@link #sentMessages}, where a test or an example host reads what the SDK
 * sent back.
 */
public class UnityPlayer {

    /** The activity hosting the Unity player; set by the Unity activity, null until then. */
    public static Activity currentActivity;

    /** Every message sent, in order, as {gameObject, methodName, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    /**
     * Calls the method of a game object in the Unity scene with one string argument. No engine is
     * running in this stand-in, so the message is only recorded.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, methodName, message});
        }
    }
}
