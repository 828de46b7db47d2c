/*
 * Connects a WebView page on one fixed https origin with native code through a version 2 JSON
 * message protocol that runs in both directions. The factory registers a web message listener and
 * a document-start script that gives the top frame the current context id. Incoming strings pass
 * through onWebMessage and handleIncoming, which either send a request to a handler from
 * registerMethod or settle a native call waiting in pendingRequests. Native calls from callNative
 * reuse the reply proxy saved from the page's last accepted request and are matched back by id and
 * context id, with a five second timeout. Public methods must run on the main thread, and both
 * reset and close fail every pending call.
 */
package bridge2

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

/**
 * Instances come only from create, which checks the origin and WebView features before wiring the
 * listener.
 */
class WebMessageBridge private constructor(
    private val webView: WebView,
    private val origin: String,
) {
    /**
     * Main-looper handler that runs timeouts and replies to the page on the same thread as the
     * public methods.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Identifies the current page session; messages carrying another value are dropped, and reset
     * replaces it.
     */
    private var contextId: String = UUID.randomUUID().toString()
    private var closed: Boolean = false
    private var scriptHandle: ScriptHandler? = null
    /**
     * Set from the page's last accepted request, so callNative cannot reach the page until the
     * page has sent one in the current context.
     */
    private var replyProxy: JavaScriptReplyProxy? = null
    /**
     * Native calls waiting for a page response, keyed by their generated id.
     */
    private val pendingRequests: MutableMap<String, PendingRequest> = mutableMapOf()
    /**
     * Page-callable handlers by dotted name; each receives the payload and a reply function.
     */
    private val methodHandlers: MutableMap<String, (Any?, (Result<Any?>) -> Unit) -> Unit> = mutableMapOf()

    class BridgeException(val code: String, message: String = code) : Exception(message)

    companion object Factory {
        private const val objectName = "BambooNativeBridge"

        // Two alphanumeric segments joined by one dot, each starting with a letter; a name with
        // two dots or a leading digit is rejected.
        private val methodNamePattern: Pattern = Pattern.compile("[a-zA-Z][a-zA-Z0-9]*\\.[a-zA-Z][a-zA-Z0-9]*")

        // Codes allowed to cross the bridge; any other code in a page response or handler failure
        // is replaced.
        private val errorCodes: Set<String> = setOf(
            "BRIDGE_UNAVAILABLE",
            "UNSUPPORTED_VERSION",
            "UNSUPPORTED_METHOD",
            "INVALID_MESSAGE",
            "INVALID_PARAMS",
            "TIMEOUT",
            "CONTEXT_CLOSED",
            "HANDLER_ERROR",
        )

        fun create(webView: WebView, origin: String): WebMessageBridge? {
            // The origin must already be in normalized form, so one with a trailing slash, a path,
            // an uppercase host or an explicit port 443 returns null instead of being corrected.
            if (normalizeOrigin(origin) != origin) {
                return null
            }
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                return null
            }
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                return null
            }
            val instance = WebMessageBridge(webView, origin)
            instance.registerListener()
            return instance
        }

        // Only https origins on the default port are accepted.
        private fun normalizeOrigin(url: String?): String? {
            if (url.isNullOrBlank()) return null
            val uri = Uri.parse(url)
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            val scheme = uri.scheme
            val port = uri.port
            return when (scheme) {
                "https" -> {
                    // Port -1 means the URL has no port; both -1 and 443 map to the bare scheme
                    // and host, dropping path, query and fragment.
                    if (port == -1 || port == 443) "https://$host" else null
                }
                else -> null
            }
        }
    }

    fun callNative(name: String, payload: Any?, callback: (Result<Any?>) -> Unit) {
        checkMainThread()
        // isActive also fails once the WebView has navigated away from the origin.
        if (closed || !isActive()) {
            callback(Result.failure(BridgeException("CONTEXT_CLOSED")))
            return
        }
        val reply = replyProxy
        val capturedContextId = contextId
        if (reply == null) {
            callback(Result.failure(BridgeException("BRIDGE_UNAVAILABLE")))
            return
        }
        // Validation comes after the proxy check, so a missing proxy reports BRIDGE_UNAVAILABLE
        // even for a bad name.
        if (!methodNamePattern.matcher(name).matches() || !isJsonSafe(payload)) {
            callback(Result.failure(BridgeException("INVALID_PARAMS")))
            return
        }
        val id = "native-${UUID.randomUUID()}"
        // The request is stored before posting so a fast response finds it; the timeout fires
        // after 5000 ms unless resolvePending cancels it first.
        val timeout = Runnable { timeoutRequest(id) }
        pendingRequests[id] = PendingRequest(capturedContextId, callback, timeout)
        handler.postDelayed(timeout, 5_000)
        try {
            val message = JSONObject()
                .put("version", 2)
                .put("type", "request")
                .put("id", id)
                .put("contextId", capturedContextId)
                .put("name", name)
                .put("payload", payload ?: JSONObject.NULL)
            reply.postMessage(message.toString())
        } catch (_: Exception) {
            handler.removeCallbacks(timeout)
            pendingRequests.remove(id)
            callback(Result.failure(BridgeException("BRIDGE_UNAVAILABLE")))
        }
    }

    fun close() {
        checkMainThread()
        if (closed) return
        closed = true
        // Keys are copied because resolvePending removes entries during the loop.
        for (id in pendingRequests.keys.toList()) {
            resolvePending(id, Result.failure(BridgeException("CONTEXT_CLOSED")))
        }
        replyProxy = null
        scriptHandle?.remove()
        scriptHandle = null
        // Unlike reset, close removes the listener, so the bridge cannot be used again.
        WebViewCompat.removeWebMessageListener(webView, objectName)
    }

    fun isOriginAllowed(url: String?): Boolean {
        if (closed) return false
        return normalizeOrigin(url) == origin
    }

    fun isDifferentPage(oldUrl: String?, newUrl: String?): Boolean {
        // A new URL outside the origin never counts as a page change.
        if (!isOriginAllowed(newUrl)) return false
        if (oldUrl.isNullOrBlank() || newUrl.isNullOrBlank()) return false
        // Fragments are removed, so URLs that differ only after # count as the same page.
        val oldPage = Uri.parse(oldUrl).buildUpon().fragment(null).build().toString()
        val newPage = Uri.parse(newUrl).buildUpon().fragment(null).build().toString()
        return oldPage != newPage
    }

    /**
     * Starts a new context: pending calls fail, the proxy is forgotten, and a fresh script carries
     * the new context id to documents that start after this, while the old page's messages fail
     * the context check.
     */
    fun reset() {
        checkMainThread()
        if (closed) return
        for (id in pendingRequests.keys.toList()) {
            resolvePending(id, Result.failure(BridgeException("CONTEXT_CLOSED")))
        }
        replyProxy = null
        contextId = UUID.randomUUID().toString()
        scriptHandle?.remove()
        injectConfigScript()
    }

    fun registerMethod(name: String, handler: (Any?, (Result<Any?>) -> Unit) -> Unit) {
        checkMainThread()
        if (closed) throw IllegalStateException("Bridge 已释放")
        if (!methodNamePattern.matcher(name).matches()) {
            throw IllegalArgumentException("方法名格式无效")
        }
        // Registering the same name again replaces the earlier handler.
        methodHandlers[name] = handler
    }

    private fun registerListener() {
        // The WebView admits only the configured origin here; onWebMessage checks again for every
        // message.
        WebViewCompat.addWebMessageListener(
            webView,
            objectName,
            setOf(origin)
        ) { view, message, sourceOrigin, isMainFrame, replyProxy ->
            onWebMessage(view, message, sourceOrigin, isMainFrame, replyProxy)
        }

        injectConfigScript()
    }

    private fun onWebMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        if (closed) return
        if (view != webView) return
        if (!isMainFrame) return
        // The sender origin and the WebView's current URL must both still match, so messages that
        // arrive after navigating away are dropped.
        if (sourceOrigin.toString() != origin) return
        if (normalizeOrigin(view.url) != origin) return
        handleIncoming(message, replyProxy)
    }

    // Exposes the protocol version and current context id to the top frame before page scripts run.
    private fun injectConfigScript() {
        val config = JSONObject()
            .put("version", 2)
            .put("contextId", contextId)
        val configString = config.toString()
        val quoted = JSONObject.quote(configString)
        val script = "if(window===window.top){window.__BambooBridgeConfig__=JSON.parse($quoted);}"
        scriptHandle = WebViewCompat.addDocumentStartJavaScript(webView, script, setOf(origin))
    }

    private fun handleIncoming(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        if (message.type != WebMessageCompat.TYPE_STRING) return
        val json = message.data ?: return
        // Anything that is not a string holding a JSON object is ignored without a reply.
        val obj = try {
            JSONObject(json)
        } catch (_: Exception) {
            return
        }

        // Messages without a numeric version, a non-empty id or the current context id get no
        // reply at all.
        val version = obj.opt("version")
        if (version !is Number) return
        val id = obj.opt("id") as? String
        if (id == null || id.isEmpty()) return
        val contextId = obj.opt("contextId") as? String
        if (contextId == null || contextId.isEmpty()) return
        if (contextId != this.contextId) return
        if (!isActive()) return
        val type = obj.opt("type")
        if (type != "request" && type != "response") return
        // org.json parses 2 as an Int but 2.0 as a Double, so 2 passes, 2.0 and 0 give
        // INVALID_MESSAGE, and 3 gives UNSUPPORTED_VERSION.
        val errorCode = when {
            !isPositiveInteger(version) -> "INVALID_MESSAGE"
            version.toInt() != 2 -> "UNSUPPORTED_VERSION"
            else -> null
        }
        // For responses, a version error goes to the waiting native call rather than back to the
        // page.
        if (type == "response") {
            handleResponse(obj, id, contextId, errorCode)
            return
        }
        if (!isPositiveInteger(version)) {
            sendResponse(replyProxy, id, contextId, false, buildErrorJson("INVALID_MESSAGE"))
            return
        }
        val name = obj.opt("name") as? String
        if (name == null) {
            sendResponse(replyProxy, id, contextId, false, buildErrorJson("INVALID_MESSAGE"))
            return
        }
        // The payload key must be present even when its value is null.
        if (!methodNamePattern.matcher(name).matches() || !obj.has("payload") || !isJsonSafe(obj.opt("payload"))) {
            sendResponse(replyProxy, id, contextId, false, buildErrorJson("INVALID_MESSAGE"))
            return
        }
        // A valid request refreshes the proxy that callNative uses, even when no handler exists
        // for the name.
        this.replyProxy = replyProxy
        if (version.toDouble() == 2.0) {
            val handler = methodHandlers[name]
            if (handler == null) {
                sendResponse(replyProxy, id, contextId, false, buildErrorJson("UNSUPPORTED_METHOD"))
                return
            }
            // Shared by every call of reply, so only the first answer is sent.
            val finished = Ref.BooleanRef()
            val reply: (Result<Any?>) -> Unit = { result ->
                replyAsync(finished, contextId, replyProxy, id, result)
            }
            try {
                handler(obj.opt("payload"), reply)
            } catch (_: Exception) {
                reply(Result.failure(BridgeException("HANDLER_ERROR")))
            }
            return
        }
        // Other positive integer versions, such as 3, end here.
        sendResponse(replyProxy, id, contextId, false, buildErrorJson("UNSUPPORTED_VERSION"))
    }

    // Answers a page request at most once, and only while its context is still current.
    private fun replyAsync(
        finished: Ref.BooleanRef,
        contextId: String,
        replyProxy: JavaScriptReplyProxy,
        id: String,
        result: Result<Any?>,
    ) {
        // Posting lets handlers reply from any thread; the checks run later on the main thread, so
        // a reply after reset, close or navigation is dropped.
        handler.post {
            if (finished.element || closed || !isActive() || contextId != this.contextId) return@post
            finished.element = true
            val exception = result.exceptionOrNull()
            if (exception != null) {
                val code = exception.let { it as? BridgeException }?.code
                // The handler's own exception message is never sent; the page receives the code as
                // the message.
                val safeCode = if (code != null && errorCodes.contains(code)) code else "HANDLER_ERROR"
                sendResponse(replyProxy, id, contextId, false, buildErrorJson(safeCode))
            } else {
                val data = result.getOrNull()
                // A result such as NaN or an arbitrary object is reported as INVALID_PARAMS
                // instead.
                if (!isJsonSafe(data)) {
                    sendResponse(replyProxy, id, contextId, false, buildErrorJson("INVALID_PARAMS"))
                } else {
                    sendResponse(replyProxy, id, contextId, true, data ?: JSONObject.NULL)
                }
            }
        }
    }

    private fun handleResponse(obj: JSONObject, id: String, contextId: String, versionError: String?) {
        // Unknown or already settled ids, and responses from an older context, are ignored, which
        // leaves the timeout running.
        val pending = pendingRequests[id] ?: return
        if (pending.contextId != contextId) return
        if (versionError != null) {
            resolvePending(id, Result.failure(BridgeException(versionError)))
            return
        }
        val ok = obj.opt("ok")
        if (ok !is Boolean) {
            resolvePending(id, Result.failure(BridgeException("INVALID_MESSAGE")))
            return
        }
        if (ok) {
            // A success must carry data and no error; the data may be JSON null.
            if (!obj.has("data") || obj.has("error") || !isJsonSafe(obj.opt("data"))) {
                resolvePending(id, Result.failure(BridgeException("INVALID_MESSAGE")))
            } else {
                resolvePending(id, Result.success(obj.get("data")))
            }
        } else {
            val error = obj.optJSONObject("error")
            val code = error?.opt("code") as? String
            val message = error?.opt("message") as? String
            // A failure needs a known code, a string message and no data; the page's message is
            // kept.
            if (code == null || !errorCodes.contains(code) || message == null || obj.has("data")) {
                resolvePending(id, Result.failure(BridgeException("INVALID_MESSAGE")))
            } else {
                resolvePending(id, Result.failure(BridgeException(code, message)))
            }
        }
    }

    private fun timeoutRequest(id: String) {
        // Removing the entry first means a late response finds nothing and is ignored.
        val pending = pendingRequests.remove(id)
        if (pending != null) {
            pending.callback(Result.failure(BridgeException("TIMEOUT")))
        }
    }

    private fun resolvePending(id: String, result: Result<Any?>) {
        val pending = pendingRequests.remove(id) ?: return
        // Cancels the timeout so it cannot fire after the callback has run.
        handler.removeCallbacks(pending.timeout)
        pending.callback(result)
    }

    private fun sendResponse(
        replyProxy: JavaScriptReplyProxy,
        id: String,
        contextId: String,
        ok: Boolean,
        value: Any?,
    ) {
        val response = JSONObject()
            .put("version", 2)
            .put("type", "response")
            .put("id", id)
            .put("contextId", contextId)
            .put("ok", ok)
        // Success puts the value under data and failure puts an error object under error, which
        // matches what handleResponse requires of the page.
        if (ok) {
            response.put("data", value)
        } else {
            response.put("error", value)
        }
        try {
            // Delivery failures are ignored, so the page gets no answer for this id.
            replyProxy.postMessage(response.toString())
        } catch (_: Exception) {
        }
    }

    private fun buildErrorJson(code: String): JSONObject {
        return JSONObject()
            .put("code", code)
            .put("message", code)
    }

    private fun isActive(): Boolean {
        return !closed && normalizeOrigin(webView.url) == origin
    }

    private fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Bridge 操作必须在主线程")
        }
    }

    /**
     * Only Int and Long values above zero pass; Double values fail, even whole ones.
     */
    private fun isPositiveInteger(number: Number): Boolean {
        return when (number) {
            is Int, is Long -> number.toLong() > 0
            else -> false
        }
    }

    // Accepts only values that JSON can represent, checking nested objects and arrays.
    private fun isJsonSafe(value: Any?): Boolean {
        // Finite doubles pass while NaN and infinities fail, because JSONObject cannot encode
        // them; any other type, such as a Kotlin map or list, fails.
        if (value == null || value == JSONObject.NULL) return true
        return when (value) {
            is String, is Boolean -> true
            is Int, is Long -> true
            is Number -> value.toDouble().let { !it.isInfinite() && !it.isNaN() }
            is JSONObject -> value.keys().asSequence().all { isJsonSafe(value.opt(it)) }
            is JSONArray -> (0 until value.length()).all { isJsonSafe(value.opt(it)) }
            else -> false
        }
    }


    /**
     * Keeps the context the call was made in and its timeout, so resolvePending can cancel the
     * timeout.
     */
    private data class PendingRequest(
        val contextId: String,
        val callback: (Result<Any?>) -> Unit,
        val timeout: Runnable,
    )

}
