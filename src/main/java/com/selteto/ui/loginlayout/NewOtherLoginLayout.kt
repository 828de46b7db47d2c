/*
 * Builds a horizontal row of login-option views from a list of LoginItem values and reports taps
 * through one stored listener. setItems rebuilds the row from scratch on every call. It inflates
 * each entry through createItemView, gives every entry equal weight with a fixed gap, and hides
 * the row when the list is empty. createItemView picks a layout by the item's subtype and fills in
 * its text, icon, size and background. applyBackground draws the background as a rounded
 * GradientDrawable taken from the item's style.
 */
package com.selteto.ui.loginlayout

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.res.dimen.DimenIds
import items.BasicLoginItem
import items.ImageLoginItem
import items.ItemBackgroundStyle
import items.LayoutLoginItem
import items.LoginItem
import sdk.resources.IdRes
import sdk.resources.LayoutRes

/**
 * Row of "other login" entries on the one-key auth page, built from LoginTypeRegistry items. The
 * entries share the row width equally, 12dp apart, in list order. A click reports the entry's
 * login type.
 */
class NewOtherLoginLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    fun interface OnLoginTypeClickListener {
        fun onLoginTypeClick(type: String)
    }

    /**
     * While this is null, taps on the entries do nothing.
     */
    private var clickListener: OnLoginTypeClickListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setOnLoginTypeClickListener(listener: OnLoginTypeClickListener?) {
        clickListener = listener
    }

    /**
     * Replaces the entries. An empty list hides the row.
     */
    fun setItems(items: List<LoginItem>) {
        // Clearing first makes repeated calls replace the entries instead of appending to them.
        removeAllViews()
        // The gap is resolved in pixels once per call and reused for every entry after the first.
        val gap = resources.getDimensionPixelSize(DimenIds.bamboo_dp_12)
        items.forEachIndexed { index, item ->
            val view = createItemView(item)
            // The click is read from the field when it happens, so a listener set later still
            // applies.
            view.setOnClickListener { clickListener?.onLoginTypeClick(item.type) }
            // Params from inflation are reused so other margins from the item layout survive, but
            // width, weight and start margin are always overwritten. With three items, the first
            // gets start margin 0 and the other two each get the gap, so two gaps are taken out of
            // the row before the rest is split into thirds.
            val params = (view.layoutParams as? LayoutParams)
                ?: LayoutParams(0, LayoutParams.WRAP_CONTENT)
            params.width = 0
            params.weight = 1f
            params.marginStart = if (index > 0) gap else 0
            addView(view, params)
        }
        // Visibility is set after the loop, so a row hidden by an empty list shows again on the
        // next non-empty call.
        visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun createItemView(item: LoginItem): View {
        val inflater = LayoutInflater.from(context)
        return when (item) {
            is BasicLoginItem -> {
                // Inflating with this as root but not attached gives the view LinearLayout params,
                // which setItems then adjusts.
                val view = inflater.inflate(LayoutRes.renralix_game_sdk_login_item_basic, this, false)
                // Each lookup is nullable, so a layout without that id just skips the step.
                view.findViewById<TextView?>(IdRes.login_item_basic_text)?.setText(item.titleRes)
                view.findViewById<ImageView?>(IdRes.login_item_basic_icon)?.let { icon ->
                    val iconRes = item.iconRes
                    // A null icon hides the icon view so it takes no space.
                    if (iconRes != null) {
                        icon.setImageResource(iconRes)
                        icon.visibility = View.VISIBLE
                    } else {
                        icon.visibility = View.GONE
                    }
                }
                // A basic item without a style keeps the layout's own background, and the
                // container falls back to the root view when the id is absent.
                item.style?.let { style ->
                    applyBackground(view.findViewById<View?>(IdRes.login_item_basic_container) ?: view, style)
                }
                view
            }

            is ImageLoginItem -> {
                val view = inflater.inflate(LayoutRes.renralix_game_sdk_login_item_image, this, false)
                view.findViewById<ImageView?>(IdRes.login_item_image)?.let { image ->
                    image.setImageResource(item.iconRes)
                    val sizeDimen = item.sizeDimen
                    if (sizeDimen != null) {
                        // Without sizeDimen the image keeps the size from its layout; with one,
                        // width and height both take the same pixel value.
                        val size = resources.getDimensionPixelSize(sizeDimen)
                        image.layoutParams = image.layoutParams.apply {
                            width = size
                            height = size
                        }
                    }
                }
                applyBackground(view.findViewById<View?>(IdRes.login_item_image_container) ?: view, item.style)
                view
            }

            is LayoutLoginItem -> inflater.inflate(item.layoutRes, this, false)
        }
    }

    /**
     * A new drawable replaces any background on every call; the corner radius comes from the
     * style's dimension, converted to pixels.
     */
    private fun applyBackground(target: View, style: ItemBackgroundStyle) {
        target.background = GradientDrawable().apply {
            setColor(style.color)
            cornerRadius = resources.getDimension(style.dimenRes)
        }
    }
}
