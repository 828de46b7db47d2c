/*
 * Shows one web page in a Compose screen whose close, back, forward and refresh actions drive a
 * single WebView. The companion builds Intents carrying a mode, URL, title and callback token, and
 * onCreate reads them, finishing at once when there is no URL. obtainWebView creates the WebView
 * once, keeps it in holder, and attaches a bridge in the user-center and bridge-test modes.
 * PageClient then copies the loading, failure and history flags into uiState. Back presses and
 * returns to the foreground go to the bridge first when the current page is one it handles.
 * onDestroy releases the bridge and the WebView, and drops the callback token when the page is
 * really closing.
 */
package com.selteto.ui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.webkit.WebViewAssetLoader
import app.account.AppConfig
import app.usercenter.AccountActions
import app.usercenter.UserCenterBridge
import log.Logger
import ui.backhandler.setComposeContent

/**
 * 通用网页页面：用 CommonWebViewScreen 展示一个 URL（关闭 / 后退 / 前进 / 刷新）。
 *
 * 三种打开方式：
 * - 普通页面（start / launchWithOptions）；
 * - 用户中心（launchUserCenterWithAction）：为页面挂上 UserCenterBridge，页面完成操作时
 *   通过回调 token 调用 WebViewLauncher.invokeCallback；
 * - 桥接测试（launchBridgeTest）：在资源域名下加载本地测试页并挂上默认 Bridge。
 *
 * WebView 由 webViewFactory 创建一次并保存在 WebViewHolder 中，界面重新进入组合时复用。
 */
class CommonWebViewActivity : ComponentActivity() {

    /**
     * Stays MODE_PLAIN when the Intent carries no mode.
     */
    private var mode = MODE_PLAIN
    private var entryUrl: String? = null
    private var callbackToken: String? = null
    /**
     * Survives recomposition so the same WebView is reused; it is null again after onDestroy, so
     * later lambdas and client callbacks find nothing to act on.
     */
    private var holder: WebViewHolder? = null
    /**
     * Holds the state from the latest factory call; syncNavigation writes to it only while it
     * points at the current WebView.
     */
    private var uiState: WebViewUiState? = null
    private var assetLoader: WebViewAssetLoader? = null
    private var resumedOnce = false
    /**
     * Given to AccountActions when the bridge is built.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = intent.getIntExtra(EXTRA_MODE, MODE_PLAIN)
        // Bridge-test mode ignores any URL extra and always loads the fixed asset page.
        entryUrl = if (mode == MODE_BRIDGE_TEST) BRIDGE_TEST_URL else intent.getStringExtra(EXTRA_URL)
        callbackToken = intent.getStringExtra(EXTRA_CALLBACK_TOKEN)
        // Without a title extra, the activity's existing title stays.
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
        // Finishing here means no WebView is ever created, but onDestroy still drops the callback
        // token because the activity is finishing.
        if (entryUrl.isNullOrBlank()) {
            Logger.error(TAG, "onCreate: url is empty, closing")
            finish()
            return
        }
        // Read once per creation; a changed config takes effect only on the next onCreate.
        val enableDebug = AppConfig.getInstance().isDev
        setComposeContent(this) {
            CommonWebViewScreen(
                onClose = { finish() },
                onBackPressed = { handleBackPressed() },
                onBack = {
                    holder?.webView?.let { if (it.canGoBack()) it.goBack() }
                },
                onForward = {
                    holder?.webView?.let { if (it.canGoForward()) it.goForward() }
                },
                onRefresh = { holder?.webView?.reload() },
                enableDebug = enableDebug,
                webViewFactory = { context, state -> obtainWebView(context, state) },
            )
        }
    }

    /**
     * Creates the WebView on the first call and loads the entry URL. Later calls (the screen
     * entering composition again with a new state) hand the same WebView to the new state.
     */
    private fun obtainWebView(context: Context, state: WebViewUiState): WebView {
        // The state is stored first so that syncNavigation below, and later client callbacks,
        // write to the newest state.
        uiState = state
        val existing = holder
        if (existing != null) {
            // The WebView is set on the state before syncNavigation runs, because syncNavigation
            // returns early while the state points at another view.
            state.webView = existing.webView
            state.visible = existing.visible
            syncNavigation(existing.webView)
            return existing.webView
        }
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // In other modes assetLoader stays null, so shouldInterceptRequest returns null and every
        // request is loaded normally.
        if (mode == MODE_BRIDGE_TEST) {
            // Serves the app's assets under https://appassets.androidplatform.net/assets/, the
            // origin of UserCenterBridge.createDefault.
            assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
                .build()
        }
        val created = WebViewHolder(webView)
        created.url = entryUrl
        holder = created
        // The bridge injects its script at document start, so it must exist before the load.
        created.bridge = createBridge(webView)
        // The client is installed before loadUrl so the first page's start and finish reach
        // uiState.
        webView.webViewClient = PageClient()
        state.webView = webView
        // entryUrl is never blank here because onCreate finished otherwise; started records that
        // the first load was issued.
        entryUrl?.let {
            webView.loadUrl(it)
            created.started = true
        }
        return webView
    }

    /**
     * AccountActions receives the callback token in its entryUrl slot: it passes that value to
     * WebViewLauncher.invokeCallback.
     */
    private fun createBridge(webView: WebView): UserCenterBridge? {
        val actions = AccountActions(this, callbackToken, mainHandler)
        // Plain mode gets no bridge, so holder.bridge stays null and the bridge branches in back
        // handling, onResume and beforeNavigation are all skipped.
        return when (mode) {
            MODE_USER_CENTER -> UserCenterBridge.create(webView, entryUrl, actions)
            MODE_BRIDGE_TEST -> UserCenterBridge.createDefault(webView, actions)
            else -> null
        }
    }

    private fun syncNavigation(view: WebView) {
        val state = uiState ?: return
        // A state that points at a different WebView is left untouched.
        if (state.webView !== view) return
        state.canGoBack = view.canGoBack()
        state.canGoForward = view.canGoForward()
    }

    /**
     * On a bridge page the page is asked to handle back first; if it cannot answer, the WebView
     * history is used, and the page closes when there is none.
     */
    private fun handleBackPressed() {
        val webView = holder?.webView
        val bridge = holder?.bridge
        // The bridge is used only when it accepts the page's current URL; otherwise back goes
        // straight to history or closes.
        if (webView != null && bridge != null && bridge.canHandle(webView.url)) {
            // On success the page has handled back and nothing more happens here; on failure, for
            // example when the page does not answer, it falls back to history or closes.
            bridge.subscribeBack { result ->
                if (result.isFailure) {
                    navigateBackOrClose()
                }
            }
            return
        }
        navigateBackOrClose()
    }

    private fun navigateBackOrClose() {
        val webView = holder?.webView
        // With no history left, back closes the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume is the page opening; later ones tell a bridge page the app is back.
        if (resumedOnce) {
            val webView = holder?.webView
            val bridge = holder?.bridge
            // Unlike back handling, a failure here is only logged and has no fallback.
            if (webView != null && bridge != null && bridge.canHandle(webView.url)) {
                bridge.subscribeForeground { result ->
                    result.exceptionOrNull()?.let { Logger.info(TAG, "app.foreground not delivered: ${it.message}") }
                }
            }
        }
        resumedOnce = true
    }

    override fun onDestroy() {
        // The fields are cleared before the teardown so any late callback sees null instead of a
        // destroyed WebView.
        val current = holder
        holder = null
        uiState = null
        if (current != null) {
            current.bridge?.release()
            current.bridge = null
            val webView = current.webView
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.destroy()
        }
        // A recreated page keeps its token; a closed page drops it.
        if (isFinishing) {
            // A recreation (isFinishing false) keeps the token so the new instance can still use
            // it.
            WebViewLauncher.removeCallback(callbackToken)
        }
        super.onDestroy()
    }

    private inner class PageClient : WebViewClient() {
        /**
         * Both overloads return false, so the WebView always loads the URL itself; they only reset
         * the bridge.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Only top-level navigations reach the bridge; iframe loads leave it in place.
            if (request.isForMainFrame) {
                beforeNavigation(view, request.url.toString())
            }
            return false
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            beforeNavigation(view, url)
            return false
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Returns null when there is no loader or the path is not under the asset handler, so
            // the request is loaded normally.
            return assetLoader?.shouldInterceptRequest(request.url)
        }

        @Deprecated("Deprecated in Java")
        override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? {
            val loader = assetLoader ?: return null
            return url?.let { loader.shouldInterceptRequest(Uri.parse(it)) }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Clearing failed lets a reload after an error show the page again.
            uiState?.loading = true
            uiState?.failed = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            uiState?.loading = false
            syncNavigation(view)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            syncNavigation(view)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors in sub-resources such as images or scripts do not mark the page as failed.
            if (request.isForMainFrame) {
                uiState?.loading = false
                uiState?.failed = true
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Certificate errors are never passed.
            handler.cancel()
        }

        /**
         * A new document on the bridge origin gets a fresh bridge context, so messages from the
         * old document are ignored.
         */
        private fun beforeNavigation(view: WebView, targetUrl: String?) {
            // Nothing happens without a bridge; when canDispatch accepts the current and target
            // URLs, destroy runs but the same bridge object stays in the holder.
            val bridge = holder?.bridge ?: return
            if (bridge.canDispatch(view.url, targetUrl)) {
                bridge.destroy()
            }
        }
    }

    companion object {
        private const val TAG = "CommonWebViewActivity"
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_OVERSEAS = "extra_overseas"
        private const val EXTRA_MODE = "extra_mode"
        private const val EXTRA_CALLBACK_TOKEN = "extra_callback_token"
        private const val MODE_PLAIN = 0
        private const val MODE_USER_CENTER = 1
        private const val MODE_BRIDGE_TEST = 2

        /** Local bridge test page, served from assets by WebViewAssetLoader. */
        private const val BRIDGE_TEST_URL = "https://appassets.androidplatform.net/assets/bridge_test.html"

        /**
         * Opens url as a plain page. A context that is not an Activity starts it in a new task.
         */
        @JvmStatic
        fun start(context: Context, url: String?, title: String?) {
            // A null title is put as a null extra, which onCreate reads as absent, leaving the
            // title unchanged.
            context.startActivity(buildIntent(context, MODE_PLAIN, url).putExtra(EXTRA_TITLE, title))
        }

        /**
         * Opens url as a plain page. overseas (1 outside the domestic region, else 0) is carried
         * in the intent.
         */
        @JvmStatic
        fun start(activity: Activity, url: String?, title: String?, overseas: Int) {
            activity.startActivity(
                buildIntent(activity, MODE_PLAIN, url)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_OVERSEAS, overseas)
            )
        }

        @JvmStatic
        fun launchWithOptions(activity: Activity, url: String) {
            // No title is sent, so the page keeps the activity's default title.
            activity.startActivity(buildIntent(activity, MODE_PLAIN, url))
        }

        /**
         * Opens a user-center page with the bridge; callbackToken is the WebViewLauncher token the
         * page's account.finish fires.
         */
        @JvmStatic
        fun launchUserCenterWithAction(activity: Activity, url: String, callbackToken: String?) {
            activity.startActivity(
                buildIntent(activity, MODE_USER_CENTER, url).putExtra(EXTRA_CALLBACK_TOKEN, callbackToken)
            )
        }

        @JvmStatic
        fun launchBridgeTest(activity: Activity, callbackToken: String?) {
            activity.startActivity(
                buildIntent(activity, MODE_BRIDGE_TEST, null).putExtra(EXTRA_CALLBACK_TOKEN, callbackToken)
            )
        }

        private fun buildIntent(context: Context, mode: Int, url: String?): Intent {
            val intent = Intent(context, CommonWebViewActivity::class.java)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_URL, url)
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
