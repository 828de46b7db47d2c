/*
 * Plain mutable record that keeps a reusable WebView together with its related state and
 * listeners; it has no logic, so callers update every field.
 */
package com.selteto.ui.webview

import android.view.View
import android.webkit.WebView
import app.usercenter.UserCenterBridge

/**
 * WebView 复用容器，保存 WebView 及其状态。
 */
internal class WebViewHolder(val webView: WebView) {
    var url: String? = null
    var started: Boolean = false
    var attachListener: View.OnAttachStateChangeListener? = null
    var pendingRunnable: Runnable? = null
    var bridge: UserCenterBridge? = null
    var visible: Boolean = true
}
