/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only.
 */
package com.zalvetia.sdk.listener;

/**
 * Result of a token request to the carrier's auth service. The three costs are the times in ms
 * spent on the number pre-fetch, the authorization and the signing.
 */
public interface LoginAuthCallbacks {
    void getTokenFailed(int code, String message, String innerCode, String innerMessage,
                        String requestId, long cost48, long costAuthorize, long costSignature);
}
