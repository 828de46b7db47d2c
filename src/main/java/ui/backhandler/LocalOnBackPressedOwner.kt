/*
 * Finds the back-press dispatcher owner for the current composition, trying three sources in
 * order: a provided CompositionLocal, the View tree, then the Context chain.
 */
package ui.backhandler

import android.content.ContextWrapper
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * 组合树内可见的 `OnBackPressedDispatcherOwner`，供 `BackHandler` 注册/取消返回事件 callback。
 *
 * 依次从 CompositionLocal、View 树和 Context 链中查找。
 */
internal object LocalOnBackPressedOwner {
    /**
     * Defaults to null, so without a provider the lookup falls through to the View tree.
     */
    private val LocalProvidedOwner = compositionLocalOf<OnBackPressedDispatcherOwner?> { null }

    @get:Composable
    val current: OnBackPressedDispatcherOwner?
        get() {
            return LocalProvidedOwner.current
                ?: LocalView.current.findViewTreeOnBackPressedDispatcherOwner()
                ?: LocalContext.current.let { context ->
                    var ctx = context
                    // Walks baseContext links, for example from a ContextThemeWrapper to its
                    // Activity; a context that is not a ContextWrapper is never tested, and null
                    // results when nothing matches.
                    while (ctx is ContextWrapper) {
                        if (ctx is OnBackPressedDispatcherOwner) return@let ctx
                        ctx = ctx.baseContext
                    }
                    null
                }
        }
}
