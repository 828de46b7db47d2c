/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only.
 */
package com.zalvetia.sdk.listener;

/**
 * User actions on the auth page. Type 2 is the privacy checkbox (code 1 = checked); type 3 is the
 * login button (code 1 = checkbox was checked and the token request starts, 0 = not checked).
 */
public interface ActionListener {
    void ActionListner(int type, int code, String message);
}
