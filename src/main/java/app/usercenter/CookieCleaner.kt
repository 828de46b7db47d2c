/*
 * Clears the user center's web session. For each portal origin it expires each named session
 * cookie twice, once host-only and once for the parent domain, and then deletes that origin's web
 * storage. The flush at the end makes the cookie changes persist.
 */
package app.usercenter

import android.webkit.CookieManager
import android.webkit.WebStorage
import log.Logger

internal object CookieCleaner {
    @JvmStatic
    fun clearSession() {
        val manager = CookieManager.getInstance()
        ORIGINS.forEach { origin ->
            // Expire each session cookie, both host-only and domain-wide
            COOKIE_NAMES.forEach { cookieName ->
                val expirePath = "$cookieName=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/"
                // The domain variant is needed because a cookie that was set with a Domain
                // attribute is a separate entry, and a host-only expiry of the same name does not
                // remove it.
                val expireDomain = "$expirePath; Domain=.studio.example"
                manager.setCookie(origin, expirePath)
                manager.setCookie(origin, expireDomain)
            }
            // Strips the trailing slash so the value takes the scheme-and-host origin form.
            WebStorage.getInstance().deleteOrigin(origin.removeSuffix("/"))
        }
        manager.flush()
        Logger.info("UserCenterSessionCleaner", "User center web session cleared")
    }

    private val ORIGINS = listOf(
        "https://portal-dev.studio.example/",
        "https://portal.studio.example/"
    )
    private val COOKIE_NAMES = listOf("lvmeng_renralix_user_dev", "lvmeng_renralix_user_prod")
}
