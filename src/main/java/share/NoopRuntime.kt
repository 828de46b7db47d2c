/*
 * Placeholder runtime that ShareManager holds until another registers; open graph shares just
 * return false.
 */
package share

import app.account.ShareCallback
import app.account.ShareContent
import android.app.Activity

internal object NoopRuntime : ShareHandler {
    override fun shareOpenGraph(
        activity: Activity,
        sharedContent: ShareContent,
        callback: ShareCallback?
    ): Boolean = false
}
