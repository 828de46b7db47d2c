/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.startup.task;

import android.content.Context;

import com.taptap.sdk.core.TapTapSdkOptions;

/**
 * Work a module does when the SDK is initialized.
 */
public interface InitializeTask {
    void execute(Context context, TapTapSdkOptions options);
}
