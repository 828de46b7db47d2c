/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.core;

import android.util.SparseArray;

/**
 * Facts about the host app that the SDK attaches to its requests and logs.
 */
public interface OpenHostInfoService {
    String getAppId();

    String getAppName();

    String getInstallId();

    String getDeviceId();

    String getUpdateVersionCode();

    String getVersionCode();

    String getChannel();

    /** Extra host values keyed by an SDK-defined id; null when there are none. */
    SparseArray<String> extraInfo();

    String getVersionName();
}
