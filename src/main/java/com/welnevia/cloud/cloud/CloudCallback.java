/*
 * Hands each message that the transport listener receives straight to the owning CloudClient's
 * handleMessage.
 */
package com.welnevia.cloud.cloud;

import transport.ClientListener;

public final class CloudCallback implements ClientListener {
    public final CloudClient owner;

    public CloudCallback(CloudClient owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(String message) {
        owner.handleMessage(message);
    }
}
