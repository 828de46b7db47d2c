package sdk.bridge;

import sdk.game.MicroGameManager;
import transport.CloudTransport;

public class SdkInitializer implements MicroGameManager.PackageHandler {
    public SdkInitializer(CloudTransport cloudTransport) {
        // Building an initializer installs an adapter that points back to it as the transport's
        // listener.
        cloudTransport.setListener(new SdkCallbackAdapter(this));
    }
}
