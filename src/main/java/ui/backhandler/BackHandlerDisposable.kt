package ui.backhandler

import androidx.compose.runtime.DisposableEffectResult

/**
 * 一次性资源句柄，兼实现 DisposableEffect 的清理回调。
 *
 * 用法：把它放在 DisposableEffect 内，生命周期结束时自动解绑回调，避免事件继续存活。
 */
internal class BackHandlerDisposable(
    // 行为：保存刚创建的 `BackHandlerCallback`，清理时直接去掉即可。
    //  使用 `private` + `val`，外部不需要访问，保持状态不可变。
    private val callback: BackHandlerCallback,
) : DisposableEffectResult {

    /**
     * Removing on dispose keeps the callback from outliving the composable or being registered
     * twice when keys change.
     */
    override fun dispose() {
        callback.remove()
    }
}
