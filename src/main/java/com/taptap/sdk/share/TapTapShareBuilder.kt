/*
 * Fluent setters store raw values without checking any count limits, and each call overwrites the
 * earlier value. build turns the four text fields into one JSON string and hands the builder
 * itself to TapTapShare, which reads failUrl, imageUris and tapParamsString from it. Changes made
 * after build are not reflected in tapParamsString until build runs again.
 */
package com.taptap.sdk.share

import android.net.Uri
import org.json.JSONObject

/**
 * Collects what a TapTap share carries and builds the [TapTapShare] that sends it. TapTap takes
 * at most 5 hashtag ids (comma separated), 1 group label id and 9 images.
 */
class TapTapShareBuilder {
    private var title: String? = null
    private var contents: String? = null
    private var hashtagIds: String? = null
    private var groupLabelId: String? = null

    /**
     * Opened instead when TapTap cannot take the share; null opens the SDK's TapTap page.
     */
    var failUrl: String? = null
        private set

    /**
     * Images sent to TapTap as content URIs; null when none were added.
     */
    var imageUris: ArrayList<Uri>? = null
        private set

    /**
     * Title, contents, hashtag ids and group label id as one JSON object, set by [build]; values
     * that were not added are left out.
     */
    var tapParamsString: String? = null
        private set

    fun addTitle(title: String): TapTapShareBuilder {
        this.title = title
        return this
    }

    fun addContents(contents: String): TapTapShareBuilder {
        this.contents = contents
        return this
    }

    fun addHashtagIds(hashtagIds: String): TapTapShareBuilder {
        this.hashtagIds = hashtagIds
        return this
    }

    fun addGroupLabelId(groupLabelId: String): TapTapShareBuilder {
        this.groupLabelId = groupLabelId
        return this
    }

    fun addFailUrl(failUrl: String): TapTapShareBuilder {
        this.failUrl = failUrl
        return this
    }

    fun addFooterImageUrls(uris: List<Uri>): TapTapShareBuilder {
        // The list is copied, so later changes to the caller's list do not reach the share; an
        // empty list gives an empty ArrayList, not null, and a second call replaces the images
        // rather than adding to them.
        imageUris = ArrayList(uris)
        return this
    }

    fun build(): TapTapShare {
        // putOpt skips null values, so with only addTitle("Hi") the result is {"title":"Hi"}.
        tapParamsString = JSONObject()
            .putOpt("title", title)
            .putOpt("contents", contents)
            .putOpt("hashtag_ids", hashtagIds)
            .putOpt("group_label_id", groupLabelId)
            .toString()
        return TapTapShare(this)
    }
}
