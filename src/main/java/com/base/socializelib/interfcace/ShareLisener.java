/*
 * Only failure adds a message; ShareAssistActivity reads code 201 arriving through onFailure as a
 * cancel.
 */
package com.base.socializelib.interfcace;

/**
 * Result of one share of the socialize layer. platform is the platform name ("WEIXIN", "SINA",
 * ...); code is 200 for success, 201 for cancel and 202 for failure.
 */
public interface ShareLisener {
    void onSuccess(String platform, int code);

    void onFailure(String platform, int code, String message);

    void onCancel(String platform, int code);
}
