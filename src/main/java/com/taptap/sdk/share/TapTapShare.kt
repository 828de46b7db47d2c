/*
 * Launches sharing into the TapTap app, which is identified by the package name com.taptap. share
 * first checks that the SDK is initialized and logs a start event. It then checks the environment:
 * if TapTap is missing or cannot share, it opens a fallback web page and returns the error code.
 * Otherwise it sends the builder's text and image URIs to TapTap with ACTION_SEND_MULTIPLE.
 */
package com.taptap.sdk.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.share.internal.ShareTracker
import com.taptap.sdk.share.utils.TapShareServiceManager
import com.taptap.sdk.share.utils.TapTapShareUtil

class TapTapShare(private val builder: TapTapShareBuilder?) {
    /**
     * Gives TapTap read access to each image URI, so it can open content URIs owned by this app; a
     * null list grants nothing.
     */
    private fun checkUri(activity: Activity, shareImages: ArrayList<Uri>?) {
        shareImages?.forEach {
            activity.grantUriPermission(
                "com.taptap", it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    // -1: TapTap not installed, -2: installed TapTap cannot share, 0: ready
    private fun verifyEnv(activity: Activity): Int {
        if (!TapTapShareUtil.checkTapTapInstall(activity))
            return -1
        if (!TapTapShareUtil.checkTapTapSupportShare(activity))
            return -2
        return 0
    }

    fun share(activity: Activity): Int {

        // This returns -2, the same value verifyEnv uses for "cannot share", so callers cannot
        // tell the two cases apart.
        if (!TapSdkChecker.checkInitialize()) {
            return -2
        }
        ShareTracker.trackStart(
            "share",
            generateSessionId(),
            hashMapOf()
        )
        val result = verifyEnv(activity)
        if (result != 0) {
            try {
                // The builder's failUrl wins over the service URL. A null builder makes !! throw
                // inside the try, so the exception is caught and no page opens.
                val uri: Uri = if (builder!!.failUrl != null)
                    Uri.parse(builder.failUrl)
                else Uri.parse(TapShareServiceManager.getUrl())
                val intent = Intent(
                    Intent.ACTION_VIEW, uri
                )
                activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return result
        }
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.setPackage("com.taptap")
        // With a null builder, the intent carries no text or streams and only the image MIME type.
        builder?.let {
            intent.putExtra(
                Intent.EXTRA_TEXT,
                it.tapParamsString
            )
            checkUri(activity, it.imageUris)
            intent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                it.imageUris
            )
        }
        intent.type = "image/*"
        activity.startActivity(intent)
        return 0
    }
}
