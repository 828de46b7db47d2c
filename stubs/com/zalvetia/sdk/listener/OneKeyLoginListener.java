/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only.
 */
package com.zalvetia.sdk.listener;

/**
 * Token result of the auth page. Code 1000 carries {"token": ...}; 1011 means the user left the
 * page.
 */
public interface OneKeyLoginListener {
    void getOneKeyLoginStatus(int code, String result);
}
