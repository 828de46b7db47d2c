/*
 * Stand-in for the carrier one-key login SDK (package com.zalvetia.sdk), a vendor AAR that is not
 * served by any Maven repository. Written from the calls in this project only.
 */
package com.zalvetia.sdk.listener;

/**
 * A privacy link on the auth page was clicked.
 */
public interface PricacyOnClickListener {
    void onClick(String url, String title);
}
