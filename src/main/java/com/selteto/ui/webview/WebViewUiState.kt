package com.selteto.ui.webview

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * WebView UI 状态，使用 Compose State 管理会动态修改的值
 * 使用 var 声明的属性为 mutableStateOf，get/set 便捷且响应式变化
 */
internal class WebViewUiState {
    /** 当前显示的 WebView */
    var webView: WebView? by mutableStateOf(null)

    /** 可见性状态（默认可见） */
    var visible  by mutableStateOf(true)

    /** 加载中显示 */
    var loading  by mutableStateOf(false)

    /** 失败显示 */
    var failed by mutableStateOf(false)

    /** 后退按钮是否可用（WebView 有后退历史） */
    var canGoBack by mutableStateOf(false)

    /** 前进按钮是否可用（WebView 有前进历史） */
    var canGoForward by mutableStateOf(false)

    /** 加载指示是否显示：页面可见且正在加载 */
    val isVisible: Boolean
        get() = visible && loading
}
