/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only.
 */
package com.zalvetia.sdk.listener;

/**
 * Result of the number pre-fetch (OneKeyLoginManager.getPhoneInfo). Code 1022 means a number is
 * ready for the auth page.
 */
public interface GetPhoneInfoListener {
    void getPhoneInfoStatus(int code, String result);
}
