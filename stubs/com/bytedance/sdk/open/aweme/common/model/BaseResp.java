/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

/**
 * Douyin's answer to a request, carried back to the host in the extras of an Intent.
 */
public abstract class BaseResp {
    /** Extras key of the answer's type; Douyin versions use either name. */
    public static final String KEY_TYPE = "_aweme_open_sdk_params_type";
    public static final String KEY_TYPE_BYTEDANCE = "_bytedance_params_type";
    public static final String KEY_ERROR_CODE = "_aweme_open_sdk_params_error_code";
    public static final String KEY_ERROR_MSG = "_aweme_open_sdk_params_error_msg";

    public static final int ERROR_OK = 0;
    public static final int ERROR_CANCEL = -2;

    public int errorCode;
    public String errorMsg;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == ERROR_OK;
    }

    public boolean isCancel() {
        return errorCode == ERROR_CANCEL;
    }

    /** Writes this answer into the extras of a return Intent. */
    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putInt(KEY_ERROR_CODE, errorCode);
        bundle.putString(KEY_ERROR_MSG, errorMsg);
    }

    /** Reads the fields written by toBundle. */
    public void fromBundle(Bundle bundle) {
        errorCode = bundle.getInt(KEY_ERROR_CODE, ERROR_OK);
        errorMsg = bundle.getString(KEY_ERROR_MSG);
    }

    /** The answer type stored in extras, or 0 when there is none. */
    public static int typeOf(Bundle bundle) {
        return bundle.getInt(KEY_TYPE, bundle.getInt(KEY_TYPE_BYTEDANCE, 0));
    }
}
