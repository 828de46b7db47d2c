/*
 * Drives WebMessageBridge by reflection. Its private constructor takes the WebView and the allowed
 * origin, its contextId field is read so that messages match the bridge, and its private
 * handleIncoming is called with each message the page would send. Page is the reply proxy passed
 * to handleIncoming; it parses every string message it gets into JSON for the checks. Messages use
 * version 2 and carry type, id and contextId, plus name and payload for a request, or ok with data
 * or error for a response.
 */
package bridge2

import android.app.Activity
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Requests from the page reach the registered method and get one answer; a native call reaches
 * the page and its answer comes back. Robolectric's WebView has no web-message support, so the
 * bridge is built and fed the page's messages directly, as the WebView's listener would.
 */
@RunWith(RobolectricTestRunner::class)
class WebMessageBridgeTest {

    private class Page : JavaScriptReplyProxy() {
        val got = mutableListOf<JSONObject>()
        override fun postMessage(message: String) {
            got.add(JSONObject(message))
        }

        /**
         * Byte messages are ignored; every answer the bridge sends in this test is a string.
         */
        override fun postMessage(arrayBuffer: ByteArray) {}
    }

    @Test
    fun pageRequestsAndNativeCalls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        webView.loadUrl("https://user.example/center")
        val constructor = WebMessageBridge::class.java.getDeclaredConstructor(WebView::class.java, String::class.java)
        constructor.isAccessible = true
        val bridge = constructor.newInstance(webView, "https://user.example")
        val contextField = WebMessageBridge::class.java.getDeclaredField("contextId")
        contextField.isAccessible = true
        // Every message sent below carries this contextId, as the page's messages would.
        val contextId = contextField.get(bridge) as String
        val incoming = WebMessageBridge::class.java.getDeclaredMethod(
            "handleIncoming", WebMessageCompat::class.java, JavaScriptReplyProxy::class.java)
        incoming.isAccessible = true
        val page = Page()
        // Calls handleIncoming on the bridge as the WebView's listener would, with page as the
        // proxy that receives the answers.
        fun send(json: JSONObject) = incoming.invoke(bridge, WebMessageCompat(json.toString()), page)
        fun request(id: String, name: String) = JSONObject().put("version", 2).put("type", "request")
            .put("id", id).put("contextId", contextId).put("name", name).put("payload", JSONObject().put("n", 1))

        // The handler answers twice, but only the first answer reaches the page, so p1 adds
        // exactly one message to page.got.
        bridge.registerMethod("user.getInfo") { payload, reply ->
            reply(Result.success(JSONObject().put("n", (payload as JSONObject).getInt("n") + 1)))
            reply(Result.success("second answer"))
        }
        send(request("p1", "user.getInfo"))
        send(request("p2", "user.unknown"))
        // The unknown method is answered at once, while the handler's answer is posted to the main
        // looper, so p2's error is in page.got before p1's answer.
        ShadowLooper.idleMainLooper()
        assertEquals(2, page.got.size)
        val unsupported = page.got[0]
        assertEquals("p2", unsupported.getString("id"))
        assertEquals("UNSUPPORTED_METHOD", unsupported.getJSONObject("error").getString("code"))
        assertEquals("p1", page.got[1].getString("id"))
        assertEquals(true, page.got[1].getBoolean("ok"))
        // The handler turned payload n 1 into 2.
        assertEquals(2, page.got[1].getJSONObject("data").getInt("n"))

        val results = mutableListOf<Result<Any?>>()
        // A native call reaches the page as the third message; the page's response with the same
        // id and contextId delivers "pong" to the callback exactly once.
        bridge.callNative("page.ping", JSONObject()) { results.add(it) }
        val call = page.got[2]
        assertEquals("page.ping", call.getString("name"))
        send(JSONObject().put("version", 2).put("type", "response").put("id", call.getString("id"))
            .put("contextId", contextId).put("ok", true).put("data", "pong"))
        assertEquals(listOf(Result.success<Any?>("pong")), results)
    }
}
