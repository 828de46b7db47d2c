/*
 * Result callback for a share; ShareManager invokes these on the main thread.
 */
package com.bilibili.bplus.followingshare;

public interface ShareCallback {
    void onSuccess();

    void onCancel();

    void onFailure(int code, String message);
}
