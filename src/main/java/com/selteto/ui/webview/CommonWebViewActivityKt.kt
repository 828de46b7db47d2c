/*
 * Builds a Compose screen that hosts an Android WebView made by a caller-supplied factory, with a
 * dark top bar for close, back, forward and refresh, and an optional debug overlay.
 * CommonWebViewScreen remembers one WebViewUiState and shares it with the factory. The factory is
 * expected to put the WebView into that state, and the screen then reads webView, canGoBack,
 * canGoForward and isVisible from it. attachWebViewToLayout moves whichever WebView the state
 * holds into a FrameLayout inside an AndroidView. With debugging on, a loop runs a script in the
 * page every second and merges its result with device metrics in a text overlay.
 */
package com.selteto.ui.webview

import android.content.Context
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import ui.backhandler.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import app.res.dimen.DimenIds as Dimens

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

import org.json.JSONObject

import sdk.resources.DrawableRes as Drawables
import webviewresources.Strings

@Composable
internal fun CommonWebViewScreen(
    onClose: () -> Unit,
    onBackPressed: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onRefresh: () -> Unit,
    enableDebug: Boolean,
    webViewFactory: (Context, WebViewUiState) -> WebView
) {
    // Remembered across recompositions. The screen reacts to changes in webView, canGoBack,
    // canGoForward and isVisible only if those properties are Compose state.
    val state = remember { WebViewUiState() }
    val context = LocalContext.current

    // The system back gesture goes to onBackPressed, while the toolbar's back arrow calls onBack,
    // so the two can behave differently.
    BackHandler(onBack = onBackPressed)

    // Waits one frame, then lets the factory create the WebView into the state
    LaunchedEffect(Unit) {
        withFrameNanos { }
        // The returned WebView is ignored; the screen sees only what the factory stores in
        // state.webView. Keying the effect on Unit means the factory runs once per entry into
        // composition, not on each recomposition.
        webViewFactory(context, state)
    }

    val debugInfo = remember {
        // Placeholder text shown in the overlay until the first script result is parsed.
        mutableStateOf("网页数据读取中")
    }

    // Keyed on the WebView and the flag, so a new WebView or toggling debug cancels this loop and
    // starts a fresh one. When debug is off or there is no view, the effect returns at once and
    // nothing is polled.
    LaunchedEffect(state.webView, enableDebug) {
        val webView = state.webView
        if (!enableDebug || webView == null) return@LaunchedEffect
        // The loop ends only through cancellation, which the delay at the bottom makes possible.
        // Each pass queues one script and then suspends for a second.
        while (true) {
            // textElement is the first element under body with non-whitespace text, or body itself
            // if none has any, or null if there is no body. Each missing piece reports 'n/a'
            // instead of throwing.
            val script = """(function(){
                var root=document.documentElement, body=document.body, vv=window.visualViewport;
                var textElement=body ? (Array.from(body.querySelectorAll('*')).find(function(el){
                    return el.textContent && el.textContent.trim().length > 0;
                }) || body) : null;
                return JSON.stringify({
                    url: location.href,
                    viewport: window.innerWidth+'x'+window.innerHeight,
                    dpr: window.devicePixelRatio,
                    visualViewport: vv ? vv.width.toFixed(1)+'x'+vv.height.toFixed(1)+' @'+vv.scale : 'n/a',
                    htmlFont: root ? getComputedStyle(root).fontSize : 'n/a',
                    bodyFont: body ? getComputedStyle(body).fontSize : 'n/a',
                    textFont: textElement ? getComputedStyle(textElement).fontSize : 'n/a',
                    bodyLineHeight: body ? getComputedStyle(body).lineHeight : 'n/a'
                });
            })()"""

            // The callback is asynchronous and may arrive after the view has been replaced. The
            // identity check drops results from a stale WebView, and null or blank results leave
            // the previous text in place.
            webView.evaluateJavascript(script) { raw ->
                if (state.webView === webView && raw != null && !raw.isBlank()) {
                    // Any parsing exception turns into an error line that shows the raw result, so
                    // bad output never crashes composition. optString yields an empty string for
                    // missing keys.
                    val text = runCatching {
                        val json = JSONObject(raw)
                        buildString {
                            appendLine(
                                "网页 ${json.optString("viewport")} CSS px | " +
                                    "dpr=${json.optString("dpr")}"
                            )
                            appendLine("visualViewport ${json.optString("visualViewport")}")
                            appendLine(
                                "HTML/body/text 字号 " +
                                    "${json.optString("htmlFont")} / " +
                                    "${json.optString("bodyFont")} / " +
                                    json.optString("textFont")
                            )
                            appendLine("body 行高 ${json.optString("bodyLineHeight")}")
                            // trim() removes surrounding whitespace, so an empty url gives "URL"
                            // instead of "URL ".
                            append("URL ${json.optString("url")}".trim())
                        }
                    }.getOrElse { "网页数据解析失败: $raw" }
                    debugInfo.value = text
                }
            }
            delay(1000)
        }
    }

    // The top bar keeps its fixed height, and the Box below takes all remaining space through
    // weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        CommonWebViewTopBar(
            onClose = onClose,
            canGoBack = state.canGoBack,
            canGoForward = state.canGoForward,
            onBack = onBack,
            onForward = onForward,
            onRefresh = onRefresh
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.White)
        ) {
            // The FrameLayout is created once. update re-runs when the state.webView it reads
            // changes, and reparents the new view into the container.
            AndroidView(
                factory = {
                    FrameLayout(it)
                },
                modifier = Modifier
                    .fillMaxSize(),
                update = { container ->
                    attachWebViewToLayout(container, state.webView)
                }
            )
            // The spinner is drawn over the page while state.isVisible is true.
            if (state.isVisible) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center),
                    color = Color(0xFF00B58A)
                )
            }

            // The text is rebuilt on each recomposition. Because it reads debugInfo.value, every
            // script result refreshes it.
            if (enableDebug) {
                val view = state.webView
                val densityDpi = context.resources.displayMetrics.densityDpi
                val density = context.resources.displayMetrics.density
                val scaledDensity = context.resources.displayMetrics.scaledDensity
                val fontScale = context.resources.configuration.fontScale
                val text = buildString {
                    val metrics = context.resources.displayMetrics
                    // Dividing pixels by density gives dp. For example, 1080px at density 2.75
                    // comes to about 393dp.
                    val cssWidth = metrics.widthPixels / density
                    val cssHeight = metrics.heightPixels / density
                    appendLine("[WebView 字体诊断 / Debug]")
                    appendLine(
                        "屏幕 ${metrics.widthPixels}×${metrics.heightPixels}px | " +
                            "${cssWidth.roundToInt()}×${cssHeight.roundToInt()}dp"
                    )
                    appendLine(
                        "densityDpi=$densityDpi density=${"%.2f".format(density)} " +
                            "scaledDensity=${"%.2f".format(scaledDensity)} " +
                            "fontScale=${"%.2f".format(fontScale)}"
                    )
                    if (view == null) {
                        append("WebView 尚未创建")
                    } else {
                        // The WebView's measured size is converted the same way, so it reads 0×0
                        // before the first layout.
                        appendLine("WebView ${view.width}×${view.height}px | ${(view.width / density).roundToInt()}×${(view.height / density).roundToInt()}dp | scale=${"%.2f".format(view.scale)}")
                        appendLine(
                            "defaultFontSize=${view.settings.defaultFontSize}px " +
                                "defaultFixedFontSize=${view.settings.defaultFixedFontSize}px " +
                                "textZoom=${view.settings.textZoom}%"
                        )
                        // getCurrentWebViewPackage needs API 26, so older systems show fixed text
                        // instead.
                        appendLine(
                            "WebView 版本 ${
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    android.webkit.WebView.getCurrentWebViewPackage()?.versionName ?: "未知"
                                } else {
                                    "系统 API < 26"
                                }
                            }"
                        )
                        appendLine(view.url ?: "页面尚未加载")
                    }
                    append(debugInfo.value)
                }
                // The sizes are given in dp and converted to sp, so the overlay text stays the
                // same physical size whatever the system font scale.
                Text(
                    text = text,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .widthIn(max = 340.dp)
                        .background(Color(0xD9000000))
                        .padding(8.dp),
                    color = Color.White,
                    fontSize = with(LocalDensity.current) { 10.dp.toSp() },
                    lineHeight = with(LocalDensity.current) { 13.dp.toSp() }
                )
            }
        }
    }
}

/**
 * Keeps the container holding exactly the current WebView. If it is already the only child, the
 * early return avoids a needless remove and re-add on every update. A null view leaves the
 * container empty.
 */
private fun attachWebViewToLayout(layout: FrameLayout, view: WebView?) {
    if (layout.childCount == 1 && layout.getChildAt(0) === view) return
    layout.removeAllViews()
    if (view == null) return
    (view.parent as? ViewGroup)?.removeView(view)
    // The view is first removed from any previous parent, because addView throws if the child
    // already has one. Passing -1 means MATCH_PARENT in both directions.
    layout.addView(view, FrameLayout.LayoutParams(-1, -1))
}

@Composable
private fun CommonWebViewTopBar(
    onClose: () -> Unit,
    canGoBack: Boolean,
    canGoForward: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onRefresh: () -> Unit
) {
    // One dimension sets both the bar height and each button's square size, so every button is as
    // wide as the bar is tall.
    val height = dimensionResource(Dimens.bamboo_dp_67)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(Color(0xFF151D1C))
    ) {
        // Close sits at the left edge and the navigation buttons at the right, both inside one
        // Box.
        WebViewToolbarButton(
            iconRes = Drawables.selteto_ui_webview_toolbar_close,
            contentDescription = Strings.selteto_ui_webview_close,
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(height)
        )
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
        ) {
            WebViewToolbarButton(
                iconRes = Drawables.selteto_ui_webview_toolbar_back,
                contentDescription = Strings.selteto_ui_webview_back,
                onClick = onBack,
                modifier = Modifier
                    .size(height),
                isEnable = canGoBack
            )
            // Forward reuses the back icon, mirrored horizontally through isFlip.
            WebViewToolbarButton(
                iconRes = Drawables.selteto_ui_webview_toolbar_back,
                contentDescription = Strings.selteto_ui_webview_forward,
                onClick = onForward,
                modifier = Modifier
                    .size(height),
                isEnable = canGoForward,
                isFlip = true
            )
            // Refresh takes no enabled flag, so it is always clickable.
            WebViewToolbarButton(
                iconRes = Drawables.selteto_ui_webview_toolbar_refresh,
                contentDescription = Strings.selteto_ui_webview_refresh,
                onClick = onRefresh,
                modifier = Modifier
                    .size(height)
            )
        }
    }
}

@Composable
private fun WebViewToolbarButton(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isEnable: Boolean = true,
    isFlip: Boolean = false
) {
    val iconSize = dimensionResource(Dimens.bamboo_dp_23)
    Box(
        modifier = modifier
            .alpha(if (isEnable) 1f else 0.35f)
            .clickable(
                enabled = isEnable,
                role = Role.Button,
                onClick = onClick
            )
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier
                .align(Alignment.Center)
                .size(iconSize)
                .graphicsLayer(
                    scaleX = if (isFlip) -1f else 1f
                )
        )
    }
}
