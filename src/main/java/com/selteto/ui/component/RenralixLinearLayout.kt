/*
 * Clips a LinearLayout's drawing to a rectangle whose corner radii come from XML. Each corner uses
 * its own attribute when that attribute is zero or more, and otherwise uses cornerRadius. The path
 * is rebuilt on every size change, and draw clips with it only while some effective radius is
 * positive.
 */
package com.selteto.ui.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout
import resources.R

class RenralixLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val clipPath = Path()
    private val clipRect = RectF()
    private val radii = FloatArray(8)

    private var cornerRadius: Float = 0f
    private var topLeftRadius: Float? = null
    private var topRightRadius: Float? = null
    private var bottomLeftRadius: Float? = null
    private var bottomRightRadius: Float? = null

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.RenralixLinearLayout,
                defStyleAttr,
                0
            )
            try {
                cornerRadius = typedArray.getDimension(
                    R.styleable.RenralixLinearLayout_zl_cornerRadius,
                    0f
                )
                // -1 is the absent marker: toRadiusOrNull maps it to null, so this corner uses
                // cornerRadius. Only a value of zero or more is kept as the corner's own radius.
                topLeftRadius = typedArray.getDimension(
                    R.styleable.RenralixLinearLayout_zl_topLeftRadius,
                    -1f
                ).toRadiusOrNull()
                topRightRadius = typedArray.getDimension(
                    R.styleable.RenralixLinearLayout_zl_topRightRadius,
                    -1f
                ).toRadiusOrNull()
                bottomLeftRadius = typedArray.getDimension(
                    R.styleable.RenralixLinearLayout_zl_bottomLeftRadius,
                    -1f
                ).toRadiusOrNull()
                bottomRightRadius = typedArray.getDimension(
                    R.styleable.RenralixLinearLayout_zl_bottomRightRadius,
                    -1f
                ).toRadiusOrNull()
            } finally {
                typedArray.recycle()
            }
        }
        // Runs at construction, when the size is still 0, so it only clears the path;
        // onSizeChanged supplies the real size later.
        updateRoundRect(width, height)
    }

    /**
     * A positive cornerRadius alone makes this true even when every corner sets its own value of
     * 0; the clip is then square.
     */
    private fun hasCornerRadius(): Boolean {
        return cornerRadius > 0f ||
            (topLeftRadius ?: 0f) > 0f ||
            (topRightRadius ?: 0f) > 0f ||
            (bottomLeftRadius ?: 0f) > 0f ||
            (bottomRightRadius ?: 0f) > 0f
    }

    private fun Float.toRadiusOrNull(): Float? = if (this >= 0f) this else null

    private fun updateRoundRect(w: Int, h: Int) {
        clipPath.reset()
        // With a zero size or no positive radius the path stays empty, and draw does not use it
        // because hasCornerRadius decides first.
        if (w <= 0 || h <= 0 || !hasCornerRadius()) {
            invalidate()
            return
        }

        clipRect.set(0f, 0f, w.toFloat(), h.toFloat())
        val tl = topLeftRadius ?: cornerRadius
        val tr = topRightRadius ?: cornerRadius
        val bl = bottomLeftRadius ?: cornerRadius
        val br = bottomRightRadius ?: cornerRadius

        // Filled clockwise from the top left as x/y pairs. For example, tl=4, tr=4, br=0, bl=0
        // gives a rounded top edge and a square bottom.
        radii[0] = tl
        radii[1] = tl
        radii[2] = tr
        radii[3] = tr
        radii[4] = br
        radii[5] = br
        radii[6] = bl
        radii[7] = bl

        clipPath.addRoundRect(clipRect, radii, Path.Direction.CW)
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        if (!hasCornerRadius()) {
            super.draw(canvas)
            return
        }
        // The saved count lets restoreToCount undo exactly this clip after the background and
        // children have been drawn.
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(save)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateRoundRect(w, h)
    }
}
