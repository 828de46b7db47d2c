package com.mibelix.game;

/**
 * Where UnityBridge delivers its results: a method call on a game object of the Unity scene.
 */
public interface UnityMessageSink {

    /**
     * Sends one result to Unity.
     *
     * @param gameObject name of the receiving game object
     * @param method     method of the game object to call
     * @param payload    the single string argument
     */
    void send(String gameObject, String method, String payload);
}
