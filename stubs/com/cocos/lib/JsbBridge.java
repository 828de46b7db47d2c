// Stand-in for Cocos Creator's com.cocos.lib.JsbBridge (part of the engine's native library, which
// no public registry serves). Only the members the SDK calls are here, plus the script's side of
// the channel; the real class comes with the game's Cocos engine.
package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The string channel between the game script and Java. No script engine runs here: what Java
 * sends to the script is kept in {@link #sentToScript}, and {@link #sendToNative} plays the
 * script's side, handing a message to the registered callback as the engine does.
 */
public class JsbBridge {

    /** Receives the messages that the script sends to Java. */
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    /** Every message sent to the script, in order, as {arg0, arg1}. */
    public static final List<String[]> sentToScript = new ArrayList<>();

    private static ICallback callback;

    /** Registers the receiver of script messages, replacing the previous one. */
    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    /** Sends a message to the script; recorded, as no script engine runs. */
    public static void sendToScript(String arg0, String arg1) {
        synchronized (sentToScript) {
            sentToScript.add(new String[]{arg0, arg1});
        }
    }

    /** The script's call: delivers a message to the registered callback, if any. */
    public static void sendToNative(String arg0, String arg1) {
        ICallback cb = callback;
        if (cb != null) {
            // The callback runs at once, on the thread that called sendToNative; in the Cocos
            // engine it is called on the engine's own thread.
            cb.onScript(arg0, arg1);
        }
    }
}
