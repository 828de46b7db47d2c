/*
 * Stand-in for the QQ Connect SDK (com.tencent.tauth), a vendor jar that is not served by Maven
 * Central. Written from the calls in this project only.
 */
package com.tencent.tauth;

/**
 * Error reported to {@link IUiListener#onError}.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "errorCode: " + errorCode + ", errorMsg: " + errorMessage + ", errorDetail: " + errorDetail;
    }
}
