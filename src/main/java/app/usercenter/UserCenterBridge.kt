/*
 * Wraps a WebMessageBridge that is limited to one origin. The bridge is built either for the local
 * asset host or for an entry URL on an allowed portal host, and the account handlers are
 * registered before the wrapper is returned. Both factories return null when a URL check fails or
 * the bridge cannot be created, so callers must handle a missing instance. After creation the
 * wrapper only forwards calls: page and origin checks, native subscriptions for back and
 * foreground events, and close or reset.
 */
package app.usercenter

import android.net.Uri
import android.webkit.WebView
import bridge2.WebMessageBridge
import java.util.Locale

internal class UserCenterBridge private constructor(private val bridge: WebMessageBridge) {
    fun canDispatch(entryUrl: String?, targetUrl: String?): Boolean {
        return bridge.isDifferentPage(entryUrl, targetUrl)
    }

    fun canHandle(url: String?): Boolean {
        return bridge.isOriginAllowed(url)
    }

    fun subscribeBack(callback: (Result<Any?>) -> Unit) {
        bridge.callNative("navigation.back", null, callback)
    }

    fun subscribeForeground(callback: (Result<Any?>) -> Unit) {
        bridge.callNative("app.foreground", null, callback)
    }

    fun release() {
        bridge.close()
    }

    fun destroy() {
        bridge.reset()
    }

    companion object {
        /**
         * Builds the allowed origin from the fixed asset host and runs no URL checks.
         */
        fun createDefault(webView: WebView, actions: AccountActions): UserCenterBridge? {
            val allowedUrl = "https://$DEFAULT_ASSET_HOST"
            val bridge = WebMessageBridge.create(webView, allowedUrl) ?: return null
            BridgeHandlers.register(bridge, actions)
            return UserCenterBridge(bridge)
        }

        /**
         * An https entry URL on an allowed host with no explicit port (-1) or port 443 passes. The
         * same host over http, or on port 8443, returns null. The host is lowercased first, so
         * letter case in the URL does not matter.
         */
        fun create(webView: WebView, entryUrl: String?, actions: AccountActions): UserCenterBridge? {
            if (entryUrl == null) return null
            val uri = Uri.parse(entryUrl) ?: return null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            // Only https on the default port for known hosts
            val isHttps = uri.scheme == "https" && host in ALLOWED_HOSTS
            val isPort443 = uri.port in listOf(-1, 443)
            if (!isHttps || !isPort443) return null

            // The origin is rebuilt from scheme and host only, so the entry URL's path, query and
            // default port do not narrow it.
            val allowedUrl = "https://$host"
            val bridge = WebMessageBridge.create(webView, allowedUrl) ?: return null
            BridgeHandlers.register(bridge, actions)
            return UserCenterBridge(bridge)
        }

        private val ALLOWED_HOSTS = setOf(
            "portal.studio.example",
            "portal-dev.studio.example"
        )

        private const val DEFAULT_ASSET_HOST = "appassets.androidplatform.net"
    }
}
