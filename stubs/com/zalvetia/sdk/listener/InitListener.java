/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only.
 */
package com.zalvetia.sdk.listener;

/**
 * Result of OneKeyLoginManager.init. Code 1022 means the SDK is ready.
 */
public interface InitListener {
    void getInitStatus(int code, String result);
}
