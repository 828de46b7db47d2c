/*
 * Stand-in for the QQ Connect SDK (com.tencent.connect.common), a vendor jar that is not served by
 * Maven Central. Written from the calls in this project only.
 */
package com.tencent.connect.common;

/**
 * Request codes under which the SDK opens QQ; the launching activity's result with one of these
 * codes goes to Tencent.onActivityResultData.
 */
public final class Constants {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private Constants() {
    }
}
