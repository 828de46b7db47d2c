package com.welnevia.cloud.cloud;

import android.app.Activity;

import com.welnevia.WelneVia;

import sdk.game.MicroGameManager;
import transport.CloudTransport;

public class CloudClient implements MicroGameManager.PackageHandler {
    private final WelneVia sdk;
    private final CloudTransport transport;
    public String token;

    /**
     * Binds a new CloudCallback to the transport; the activity argument is not stored.
     */
    public CloudClient(CloudTransport transport, Activity activity) {
        this.sdk = WelneVia.getInstance();
        this.transport = transport;
        this.transport.setListener(new CloudCallback(this));
    }
}
