/*
 * Stand-in for the Douyin (ByteDance) open SDK, which is served only from the vendor's own Maven
 * repository, not Maven Central. Written from the calls in this project only.
 */
package com.bytedance.sdk.open.aweme.share;

import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

/**
 * Share to Douyin: the request sent and the answer that comes back.
 */
public final class Share {
    public static final int TYPE_REQUEST = 3;
    public static final int TYPE_RESPONSE = 4;

    private Share() {
    }

    public static class Request extends BaseReq {
        /** Hashtags offered on Douyin's publish page; null for none. */
        public ArrayList<String> mHashTagList;
        public MediaContent mMediaContent;
        /** Extra content attached to the post; null for none. */
        public Object mExtraContent;
        /** Activity that receives the answer; null for the default entry activity. */
        public String callerLocalEntry;
        public String mClientKey;
        /** Returned unchanged in the answer, to match it to this request. */
        public String mState;
        public ShareParam shareParam;
        /** Set when the request uses the newer share options (scene, shareParam, extra content). */
        public boolean newShare;
        /** Where the post goes: 0 the publish flow, 1 the daily feed. */
        public int shareScene;

        @Override
        public int getType() {
            return TYPE_REQUEST;
        }

        /** True when the request has a client key and readable media paths. */
        public boolean checkArgs() {
            return !TextUtils.isEmpty(mClientKey)
                    && mMediaContent != null
                    && mMediaContent.mMediaObject != null
                    && mMediaContent.mMediaObject.checkArgs();
        }
    }

    public static class Response extends BaseResp {
        public static final String KEY_STATE = "_aweme_open_sdk_params_state";
        public static final String KEY_SUB_ERROR_CODE = "_aweme_open_sdk_params_sub_error_code";

        /** The mState of the request answered. */
        public String mState;
        /** Douyin's detailed error code; 0 when there is none. */
        public int subErrorCode;

        @Override
        public int getType() {
            return TYPE_RESPONSE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString(KEY_STATE, mState);
            bundle.putInt(KEY_SUB_ERROR_CODE, subErrorCode);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            mState = bundle.getString(KEY_STATE);
            subErrorCode = bundle.getInt(KEY_SUB_ERROR_CODE, 0);
        }
    }
}
