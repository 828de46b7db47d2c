/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth), a vendor jar that is not served by Maven
 * Central. Written from the calls in this project only.
 */
package com.tencent.tauth;

/**
 * Result of a QQ login or share.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
