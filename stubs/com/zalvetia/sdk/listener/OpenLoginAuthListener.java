/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only.
 */
package com.zalvetia.sdk.listener;

/**
 * Whether the auth page opened. Code 1000 means it is showing.
 */
public interface OpenLoginAuthListener {
    void getOpenLoginAuthStatus(int code, String result);
}
