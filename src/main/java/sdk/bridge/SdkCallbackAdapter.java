/*
 * Passes each message the transport delivers, unchanged, to the handleMessage method of the
 * SdkInitializer it was built with.
 */
package sdk.bridge;

import transport.ClientListener;

public final class SdkCallbackAdapter implements ClientListener {
    /** The initializer that registered this adapter. */
    public final SdkInitializer handler;

    public SdkCallbackAdapter(SdkInitializer handler) {
        this.handler = handler;
    }

    @Override
    public void onMessage(String message) {
        handler.handleMessage(message);
    }
}
