/*
 * Routes a generic ShareContent to a PlatformSharer method. It wraps the listener in a
 * ShareCallbackAdapter, reports -1 when platform or type is missing, and reports -3 when
 * SharePlatformAvailability says the platform is not installed. It then picks a text, image or
 * video branch by content type. Each branch checks its required field, fills that platform's
 * request builder from the generic fields, and falls to reportUnsupported for platforms it does
 * not list. Every early failure reports through the callback and returns true.
 */
package app.share

import android.app.Activity
import app.account.ShareCallback
import share.ContentType
import share.PublishOptions
import share.ShareContent
import share.ShareHashtagContent
import share.ShareItem
import share.ShareMediaRequest
import share.ShareMessage
import share.SharePlatform
import share.ShareOpenGraphContent
import share.ShareCallback as ShareResultListener

object ShareRouter {
    fun dispatch(activity: Activity, request: ShareContent, shareOwner: ShareResultListener?): Boolean {
        // With a null listener, failures are not reported anywhere but still return true.
        val callback = shareOwner?.let { ShareCallbackAdapter(it) }
        // title carries the platform id, message the content type
        if (request.title.isEmpty() || request.message.isEmpty()) {
            callback?.onFail(-1, "platform and type are required")
            return true
        }

        if (!SharePlatformAvailability.isPlatformInstalled(activity, request.title, request.message)) {
            callback?.onFail(-3, null)
            return true
        }

        // Content type strings are compared with ContentType values; any other type is reported as
        // unsupported.
        return when (request.message) {
            ContentType.TEXT.value -> shareText(activity, request, callback)
            ContentType.IMAGE.value -> shareImage(activity, request, callback)
            ContentType.VIDEO.value -> shareVideo(activity, request, callback)
            else -> reportUnsupported(callback)
        }
    }

    /**
     * The image source is the first non-null value of caption, description and pageId. Because ?:
     * checks only for null, an empty caption still wins. Example: caption "" and description
     * "a.png" give desc "", which fails with -1.
     */
    private fun shareImage(activity: Activity, request: ShareContent, callback: ShareCallback?): Boolean {
        val desc = request.caption ?: request.description ?: request.pageId
        if (desc.isNullOrEmpty()) {
            callback?.onFail(-1, "image_source is required (or legacy image_path/image_url)")
            return true
        }

        // Falls back to imageUrl when link is null; Douyin, Weibo and Bilibili do not use this
        // value.
        val title = request.link ?: request.imageUrl
        val platformName = request.title
        return when {
            // Each platform puts desc into a different builder field, for example the image path
            // for QQ, the hashtag for TapTap and the tag for Weibo, so changing one mapping does
            // not affect the others.
            platformName == SharePlatform.DOUYIN.label -> PlatformSharer.shareDouyin(
                activity,
                PublishOptions.Builder().setTitleResetCount(desc).setLink(request.mediaUrl).build(),
                callback
            )
            platformName == SharePlatform.WEIBO.label -> PlatformSharer.shareWeibo(
                activity,
                ShareOpenGraphContent.ShareOpenGraphContentBuilder().setImageUrl(request.imageUrl).setTag(desc).build(),
                callback
            )
            platformName == SharePlatform.WECHAT_SESSION.label -> PlatformSharer.shareWechatSession(
                activity,
                ShareMediaRequest.ShareMediaRequestBuilder().setCaption(title).setDescription(request.imageUrl).setPageId(desc).build(),
                callback
            )
            platformName == SharePlatform.WECHAT_TIMELINE.label -> PlatformSharer.shareWechatTimeline(
                activity,
                ShareMediaRequest.ShareMediaRequestBuilder().setCaption(title).setDescription(request.imageUrl).setPageId(desc).build(),
                callback
            )
            platformName == SharePlatform.QQ.label -> PlatformSharer.shareQq(
                activity,
                ShareItem.Builder().useQq().setSummary(title).setImageUrl(request.imageUrl).setLinkUrl(request.appId).setImagePath(desc).build(),
                callback
            )
            platformName == SharePlatform.QZONE.label -> PlatformSharer.shareQzone(
                activity,
                ShareItem.Builder().useQzone().setSummary(title).setImageUrl(request.imageUrl).setLinkUrl(request.appId).setImagePath(desc).build(),
                callback
            )
            platformName == SharePlatform.TAPTAP.label -> PlatformSharer.shareTapTap(
                activity,
                ShareHashtagContent.ShareHashtagContentBuilder().setTitle(title).setContentDescription(request.imageUrl).setHashtag(desc).build(),
                callback
            )
            platformName == SharePlatform.BILIBILI.label -> PlatformSharer.shareBilibili(
                activity,
                ShareMessage.Builder().setTitle(request.imageUrl).setSingleTag(desc).build(),
                callback
            )
            else -> reportUnsupported(callback)
        }
    }

    /**
     * The text is read from imageUrl. Only Weibo, the two WeChat targets and Bilibili accept text;
     * Douyin, QQ, Qzone and TapTap are reported as unsupported.
     */
    private fun shareText(activity: Activity, request: ShareContent, callback: ShareCallback?): Boolean {
        val textContent = request.imageUrl
        if (textContent.isNullOrEmpty()) {
            callback?.onFail(-1, "text is required")
            return true
        }
        val platformName = request.title
        return when {
            platformName == SharePlatform.WEIBO.label -> PlatformSharer.shareWeibo(
                activity,
                ShareOpenGraphContent.ShareOpenGraphContentBuilder().setImageUrl(textContent).build(),
                callback
            )
            platformName == SharePlatform.WECHAT_SESSION.label -> PlatformSharer.shareWechatSession(
                activity,
                ShareMediaRequest.ShareMediaRequestBuilder().setDescription(textContent).build(),
                callback
            )
            platformName == SharePlatform.WECHAT_TIMELINE.label -> PlatformSharer.shareWechatTimeline(
                activity,
                ShareMediaRequest.ShareMediaRequestBuilder().setDescription(textContent).build(),
                callback
            )
            platformName == SharePlatform.BILIBILI.label -> PlatformSharer.shareBilibili(
                activity,
                ShareMessage.Builder().setTitle(textContent).build(),
                callback
            )
            else -> reportUnsupported(callback)
        }
    }

    /**
     * The video path is read from ref. Only Douyin and Weibo accept video, and Douyin uses the
     * same setTitleWithSecondCount call as the mediaType 5 case in
     * PlatformSharer.shareDouyinContent.
     */
    private fun shareVideo(activity: Activity, request: ShareContent, callback: ShareCallback?): Boolean {
        val video = request.ref
        if (video.isNullOrEmpty()) {
            callback?.onFail(-1, "video_path is required")
            return true
        }
        val platformName = request.title
        return when {
            platformName == SharePlatform.DOUYIN.label -> PlatformSharer.shareDouyin(
                activity,
                PublishOptions.Builder().setTitleWithSecondCount(video).setLink(request.mediaUrl).build(),
                callback
            )
            platformName == SharePlatform.WEIBO.label -> PlatformSharer.shareWeibo(
                activity,
                ShareOpenGraphContent.ShareOpenGraphContentBuilder().setImageUrl(request.imageUrl).setTitleAndDescription(video, null).build(),
                callback
            )
            else -> reportUnsupported(callback)
        }
    }

    /**
     * Always reports -1 and returns true, so an unsupported request counts as handled.
     */
    private fun reportUnsupported(callback: ShareCallback?): Boolean {
        callback?.onFail(-1, "unsupported platform or type")
        return true
    }

}
