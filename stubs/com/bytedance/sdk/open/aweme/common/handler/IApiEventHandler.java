/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.common.handler;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

/**
 * Receives what DouYinOpenApi.handleIntent reads from a return Intent.
 */
public interface IApiEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);

    /** The Intent carried Douyin extras that could not be read. */
    void onErrorIntent(Intent intent);
}
