/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.initializer.api.check;

import com.taptap.sdk.core.TapTapSdk;

/**
 * Checks that modules make before they act.
 */
public final class TapSdkChecker {
    private TapSdkChecker() {
    }

    /** True once TapTapSdk.init has succeeded. */
    public static boolean checkInitialize() {
        return TapTapSdk.isInitialized();
    }
}
