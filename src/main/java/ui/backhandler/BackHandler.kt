package ui.backhandler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner

/**
 * 拦截系统返回。
 * enabled=true 时拦截返回，否则穿透出去由外层处理。
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // 行为：用 rememberUpdatedState 包住最新 onBack，保证 callback 调用时拿到最新逻辑，
    // 同时避免重建 callback。
    // 用法：onBack 传入即可自动订阅最新值，无需手动管理。
    val currentOnBack = rememberUpdatedState(onBack)
    // Created once per composition; later enabled values reach it through the SideEffect, not
    // through this constructor.
    val backCallback = remember {
        BackHandlerCallback(enabled = enabled, state = currentOnBack)
    }

    // 行为：每次 recomposition 时同步 callback 的 isEnabled，
    // 这样调用方传入的 enabled 变化会自动生效；不会在变化时再次 addCallback。
    // 用法：仅改变 `enabled` 即可控制是否拦截。
    SideEffect {
        // SideEffect runs after each applied recomposition, so enabled follows the latest argument
        // without registering again.
        backCallback.isEnabled = enabled
    }

    // 行为：从 CompositionLocal 解析 owner，并基于 lifecycle 自动注册/注销 callback。
    // 用法：确保 Compose 树内部有可用的 OnBackPressedDispatcherOwner；否则会抛错提示。
    val dispatcherOwner = LocalOnBackPressedOwner.current
        ?: error("No OnBackPressedDispatcherOwner was provided via LocalOnBackPressedDispatcherOwner")
    val dispatcher = dispatcherOwner.onBackPressedDispatcher
    val lifecycleOwner = LocalLifecycleOwner.current
    // Registering with lifecycleOwner also makes the dispatcher ignore the callback while that
    // lifecycle is stopped.
    DisposableEffect(lifecycleOwner, dispatcher) {
        // 行为：组件上树时注册一次 callback，下树前移除它，防止事件泄漏。
        // 用法：DisposableEffect key 变化时会重新注册。
        dispatcher.addCallback(lifecycleOwner, backCallback)
        BackHandlerDisposable(backCallback)
    }
}
