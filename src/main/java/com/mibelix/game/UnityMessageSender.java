package com.mibelix.game;

import com.unity3d.player.UnityPlayer;

/**
 * The default sink: hands each result to the Unity player with UnitySendMessage.
 */
public class UnityMessageSender implements UnityMessageSink {

    @Override
    public void send(String gameObject, String method, String payload) {
        UnityPlayer.UnitySendMessage(gameObject, method, payload);
    }
}
