/*
 * Exposes one share entry point per platform; each one hands ShareExecutionCoordinator.startShare
 * a platform key, the caller's callback, a prepare lambda that runs one ShareMediaPreprocessor
 * step, and a share lambda that passes the prepared request and the same PendingShare to that
 * platform's client. WeChat and QQ each cover two targets through one private helper that differs
 * only by a boolean flag. Through ShareHandler and ImageSaver, generic content goes to
 * ShareRouter, returned intents go to the Douyin client and image saves go to SaveImageHandler.
 * getTargets builds the platform list from AppConfig keys. The object keeps no state of its own.
 */
package app.share

import android.app.Activity
import android.content.Intent
import app.account.AppConfig
import app.account.ShareContent as AppShareContent
import app.account.ShareCallback
import app.imagesave.SaveImageHandler
import app.share.ShareRegistry.PendingShare
import bilibili.share.BilibiliSdk
import com.selteto.share.provider.douyin.official.DouyinOfficialShareClient
import com.selteto.share.provider.wechat.official.WechatOfficialShareClient
import qqshare.QQOfficialShareClient
import share.ImageSaver
import share.PublishOptions
import share.SaveImageRequest
import share.SharePlatform
import share.ShareContent
import share.ShareHandler
import share.ShareHashtagContent
import share.ShareItem
import share.ShareMediaRequest
import share.ShareMessage
import share.ShareOpenGraphContent
import share.ShareCallback as ShareResultListener
import taptap.share.TapTapShareClient
import weibo.share.WeiboShareClient

object PlatformSharer : ShareHandler, ImageSaver {
    /**
     * Video preprocessing for Douyin. It gets the PendingShare that startShare creates, so
     * preparation and sharing act on one operation, and it may return null.
     */
    private fun prepareDouyin(
        activity: Activity,
        request: PublishOptions,
        shareOperation: PendingShare
    ): PublishOptions? = ShareMediaPreprocessor.prepareVideoContent(activity, request, shareOperation)

    /**
     * The Boolean is whatever startShare returns. shareDouyinPrepared takes a non-null
     * PublishOptions, so only a non-null prepared value can reach the share lambda.
     */
    fun shareDouyin(activity: Activity, request: PublishOptions, callback: ShareCallback?): Boolean =
        ShareExecutionCoordinator.startShare(
            activity,
            "douyin",
            callback,
            prepare = { shareOperation -> prepareDouyin(activity, request, shareOperation) },
            share = { prepared, shareOperation -> shareDouyinPrepared(activity, prepared, shareOperation) }
        )

    /**
     * Maps the app-level content onto the same PublishOptions builder calls that ShareRouter uses,
     * with title passed as the link.
     */
    fun shareDouyinContent(
        activity: Activity,
        sharedContent: AppShareContent,
        title: String?,
        callback: ShareCallback?
    ): Boolean {
        // A null video, or null or empty images, gives the builder a null path; nothing here stops
        // the share in that case.
        val request = when (sharedContent.mediaType) {
            // single local video
            5 -> PublishOptions.Builder()
                .setTitleWithSecondCount(sharedContent.video?.path)
                .setLink(title)
                .build()
            // local images, only the first one is shared
            3 -> PublishOptions.Builder()
                .setTitleResetCount(sharedContent.images?.firstOrNull()?.path)
                .setLink(title)
                .build()
            // Any other media type is not taken (false, nothing reported), so the caller's
            // channel share handles it.
            else -> return false
        }
        // Both accepted media types go through shareDouyin, so callback handling stays with the
        // coordinator.
        return shareDouyin(activity, request, callback)
    }
    /**
     * Session and timeline use the same preprocessing, the same "wechat" key and the same
     * sessionKey; only the client call chosen in shareWechatPrepared differs.
     */
    fun shareWechatSession(
        activity: Activity,
        request: ShareMediaRequest,
        callback: ShareCallback?
    ): Boolean = shareWechatFamily(activity, request, callback, timeline = false)

    fun shareWechatTimeline(
        activity: Activity,
        request: ShareMediaRequest,
        callback: ShareCallback?
    ): Boolean = shareWechatFamily(activity, request, callback, timeline = true)

    /**
     * QQ and Qzone share link preprocessing; the flag picks both the coordinator key and the
     * client method.
     */
    fun shareQq(activity: Activity, request: ShareItem, callback: ShareCallback?): Boolean =
        shareQqFamily(activity, request, callback, qzone = false)

    fun shareQzone(activity: Activity, request: ShareItem, callback: ShareCallback?): Boolean =
        shareQqFamily(activity, request, callback, qzone = true)

    /**
     * Mixed-content preprocessing, then WeiboShareClient.share.
     */
    fun shareWeibo(
        activity: Activity,
        request: ShareOpenGraphContent,
        callback: ShareCallback?
    ): Boolean = ShareExecutionCoordinator.startShare(
        activity,
        "weibo",
        callback,
        prepare = { shareOperation -> prepareWeibo(activity, request, shareOperation) },
        share = { prepared, shareOperation -> shareWeiboPrepared(activity, prepared, shareOperation) }
    )

    /**
     * Image-list preprocessing, then TapTapShareClient.shareImages.
     */
    fun shareTapTap(activity: Activity, request: ShareHashtagContent, callback: ShareCallback?): Boolean =
        ShareExecutionCoordinator.startShare(
            activity,
            "taptap",
            callback,
            prepare = { shareOperation -> prepareTapTap(activity, request, shareOperation) },
            share = { prepared, shareOperation -> shareTapTapPrepared(activity, prepared, shareOperation) }
        )

    /**
     * Single-image preprocessing, then BilibiliSdk.share.
     */
    fun shareBilibili(activity: Activity, request: ShareMessage, callback: ShareCallback?): Boolean =
        ShareExecutionCoordinator.startShare(
            activity,
            "bilibili",
            callback,
            prepare = { shareOperation -> prepareBilibili(activity, request, shareOperation) },
            share = { prepared, shareOperation -> shareBilibiliPrepared(activity, prepared, shareOperation) }
        )

    /**
     * ShareRouter checks the fields, checks installation, wraps the listener and then calls back
     * into the platform methods of this object.
     */
    override fun shareContent(activity: Activity, request: ShareContent, callback: ShareResultListener?): Boolean =
        ShareRouter.dispatch(activity, request, callback)

    /**
     * A null title gives a null link. Media types other than 3 and 5 return false with no
     * callback.
     */
    override fun shareOpenGraph(
        activity: Activity,
        sharedContent: AppShareContent,
        callback: ShareCallback?
    ): Boolean = shareDouyinContent(activity, sharedContent, title = null, callback = callback)

    /**
     * Only the Douyin client is offered the returned intent here.
     */
    override fun handleResult(activity: Activity, intent: Intent?, callback: ShareCallback?): Boolean =
        DouyinOfficialShareClient.handleIntent(activity, intent, callback)

    override fun saveImage(activity: Activity, request: SaveImageRequest, callback: ShareCallback?): Boolean =
        SaveImageHandler.handleRequest(activity, request, callback)

    /**
     * Builds a fresh list on each call. A keyed platform appears only when its AppConfig value is
     * non-blank, a WeChat or QQ key adds two entries, and TapTap and Bilibili are always added
     * last. Example: with only wxAppId set, the list is WECHAT_SESSION, WECHAT_TIMELINE, TAPTAP,
     * BILIBILI.
     */
    override fun getTargets(): List<SharePlatform> {
        val config = AppConfig.getInstance()
        return buildList {
            if (config.douyinClientKey.isNotBlank()) {
                add(SharePlatform.DOUYIN)
            }
            if (config.weiboAppKey.isNotBlank()) {
                add(SharePlatform.WEIBO)
            }
            if (config.wxAppId.isNotBlank()) {
                add(SharePlatform.WECHAT_SESSION)
                add(SharePlatform.WECHAT_TIMELINE)
            }
            if (config.qqAppId.isNotBlank()) {
                add(SharePlatform.QQ)
                add(SharePlatform.QZONE)
            }
            add(SharePlatform.TAPTAP)
            add(SharePlatform.BILIBILI)
        }
    }

    /**
     * WeChat requests go through music-content preprocessing for both session and timeline.
     */
    private fun prepareWechat(
        activity: Activity,
        request: ShareMediaRequest,
        shareOperation: PendingShare
    ): ShareMediaRequest? = ShareMediaPreprocessor.prepareMusicContent(activity, request, shareOperation)

    /**
     * WeChat is the only platform here that passes a sessionKey to startShare, taken from the
     * request's quote.
     */
    private fun shareWechatFamily(
        activity: Activity,
        request: ShareMediaRequest,
        callback: ShareCallback?,
        timeline: Boolean
    ): Boolean = ShareExecutionCoordinator.startShare(
        activity,
        "wechat",
        callback,
        sessionKey = request.quote,
        prepare = { shareOperation -> prepareWechat(activity, request, shareOperation) },
        share = { prepared, shareOperation -> shareWechatPrepared(timeline, activity, prepared, shareOperation) }
    )

    /**
     * Link-content preprocessing, used by both QQ and Qzone.
     */
    private fun prepareQq(
        activity: Activity,
        request: ShareItem,
        shareOperation: PendingShare
    ): ShareItem? = ShareMediaPreprocessor.prepareLinkContent(activity, request, shareOperation)

    /**
     * The key becomes "qzone" or "qq" for the coordinator, and the same flag picks shareToQzone or
     * shareToQQ in the share lambda.
     */
    private fun shareQqFamily(
        activity: Activity,
        request: ShareItem,
        callback: ShareCallback?,
        qzone: Boolean
    ): Boolean = ShareExecutionCoordinator.startShare(
        activity,
        if (qzone) "qzone" else "qq",
        callback,
        prepare = { shareOperation -> prepareQq(activity, request, shareOperation) },
        share = { prepared, shareOperation ->
            if (qzone) {
                QQOfficialShareClient.shareToQzone(activity, prepared, shareOperation)
            } else {
                QQOfficialShareClient.shareToQQ(activity, prepared, shareOperation)
            }
        }
    )

    /**
     * Runs after prepareWechat has succeeded; the flag fixed by the public entry point sends the
     * request to the timeline or the session.
     */
    private fun shareWechatPrepared(
        timeline: Boolean,
        activity: Activity,
        prepared: ShareMediaRequest,
        shareOperation: PendingShare
    ): Boolean =
        if (timeline) {
            WechatOfficialShareClient.shareToTimeline(activity, prepared, shareOperation)
        } else {
            WechatOfficialShareClient.shareToSession(activity, prepared, shareOperation)
        }

    /**
     * Weibo requests go through mixed-content preprocessing.
     */
    private fun prepareWeibo(
        activity: Activity,
        request: ShareOpenGraphContent,
        shareOperation: PendingShare
    ): ShareOpenGraphContent? = ShareMediaPreprocessor.prepareMixedContent(activity, request, shareOperation)

    private fun shareWeiboPrepared(
        activity: Activity,
        prepared: ShareOpenGraphContent,
        shareOperation: PendingShare
    ): Boolean = WeiboShareClient.share(activity, prepared, shareOperation)

    /**
     * TapTap requests go through image-list preprocessing.
     */
    private fun prepareTapTap(
        activity: Activity,
        request: ShareHashtagContent,
        shareOperation: PendingShare
    ): ShareHashtagContent? = ShareMediaPreprocessor.prepareImageListContent(activity, request, shareOperation)

    private fun shareTapTapPrepared(
        activity: Activity,
        prepared: ShareHashtagContent,
        shareOperation: PendingShare
    ): Boolean = TapTapShareClient.shareImages(activity, prepared, shareOperation)

    /**
     * Bilibili requests go through single-image preprocessing.
     */
    private fun prepareBilibili(
        activity: Activity,
        request: ShareMessage,
        shareOperation: PendingShare
    ): ShareMessage? = ShareMediaPreprocessor.prepareImageContent(activity, request, shareOperation)

    private fun shareBilibiliPrepared(
        activity: Activity,
        prepared: ShareMessage,
        shareOperation: PendingShare
    ): Boolean = BilibiliSdk.share(activity, prepared, shareOperation)

    /**
     * Final Douyin step; handleResult later passes returned intents to this same client.
     */
    private fun shareDouyinPrepared(
        activity: Activity,
        prepared: PublishOptions,
        shareOperation: PendingShare
    ): Boolean = DouyinOfficialShareClient.share(activity, prepared, shareOperation)
}
