package ui.backhandler

import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/** 复用同一个 WRAP_CONTENT 的 LayoutParams */
private val WRAP_CONTENT_PARAMS = ViewGroup.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
)

/**
 * 在 ComponentActivity 上设置 Compose 内容
 *
 * 已有 ComposeView 时直接复用；否则新建 ComposeView，补齐 decor view 上缺失的
 * ViewTree owner（Lifecycle / ViewModelStore / SavedStateRegistry）后再设置为内容视图。
 *
 * @param activity 目标 Activity
 * @param parentComposition 父 Composition 上下文
 * @param content Compose 内容
 */
fun setComposeContent(
    activity: ComponentActivity,
    parentComposition: CompositionContext? = null,
    content: @Composable () -> Unit
) {
    // 复用已存在的 ComposeView
    val decorView = activity.window.decorView
    val contentContainer = decorView.findViewById<ViewGroup>(android.R.id.content)
    // Only the first child is checked; a ComposeView left by an earlier call is reused so its
    // composition state persists.
    val existingChild = contentContainer.getChildAt(0)
    if (existingChild is ComposeView) {
        // 行为：直接复用已有 ComposeView 更新 compositionContext 和 content。
        existingChild.setParentCompositionContext(parentComposition)
        // setContent swaps the content on the existing view instead of building a new view
        // hierarchy.
        existingChild.setContent(content)
        return
    }

    // 首次调用，创建新的 ComposeView
    val composeView = ComposeView(activity).apply {
        setParentCompositionContext(parentComposition)
        setContent(content)
    }

    // 首次设置：逐个检查各 ViewTree owner 是否缺失，缺了才补
    ensureViewTreeOwners(activity)

    // The owners must already be on the decor view here, because the ComposeView looks them up
    // from the view tree when it attaches.
    activity.setContentView(composeView, WRAP_CONTENT_PARAMS)
}

/**
 * 逐个检查 ViewTree owner 是否缺失，只补设缺失的。
 */
private fun ensureViewTreeOwners(activity: ComponentActivity) {
    val decorView = activity.window.decorView
    // Only missing owners are set, so owners already installed by the activity are left as they
    // are.
    if (decorView.findViewTreeLifecycleOwner() == null) {
        decorView.setViewTreeLifecycleOwner(activity)
    }
    if (decorView.findViewTreeViewModelStoreOwner() == null) {
        decorView.setViewTreeViewModelStoreOwner(activity)
    }
    if (decorView.findViewTreeSavedStateRegistryOwner() == null) {
        decorView.setViewTreeSavedStateRegistryOwner(activity)
    }
}
