package share

import android.app.Activity
import android.content.Intent

/**
 * Share contract: defines what can be shared and lets an implementing component handle it.
 */
interface ShareHandler {
    fun getTargets(): List<SharePlatform> = emptyList()

    /**
     * These defaults return false without calling callback.
     */
    fun shareContent(activity: Activity, request: ShareContent, callback: ShareCallback?): Boolean {
        return false
    }

    /**
     * This has no default, so every implementation must provide it. It uses app.account types.
     */
    fun shareOpenGraph(
        activity: Activity,
        content: app.account.ShareContent,
        callback: app.account.ShareCallback?
    ): Boolean

    fun handleResult(activity: Activity, intent: Intent?, callback: app.account.ShareCallback?): Boolean {
        return false
    }
}
