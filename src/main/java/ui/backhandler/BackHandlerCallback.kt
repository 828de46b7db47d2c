package ui.backhandler

import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

internal class BackHandlerCallback(
    // 行为：初始化 enabled 状态，并把 OnBackPressedCallback 的开关交给外部控制。
    enabled: Boolean,
    // 行为：通过 `state` 委托读取，让拦截回调在 `handleOnBackPressed` 中总是执行最新逻辑。
    state: State<() -> Unit>
) : OnBackPressedCallback(enabled) {

    override fun handleOnBackPressed() {
        // 行为：读取发生拦截时的最新 onBack 并执行。
        currentCallback.invoke()
    }

    /**
     * The delegated read happens on every back press, so the newest onBack runs, not the first.
     */
    private val currentCallback by state
}
