/*
 * Clips a FrameLayout's drawing, both background and children, to a rectangle with rounded
 * corners. Radii come from XML attributes, and a corner value of zero or more overrides
 * cornerRadius for that corner alone. onSizeChanged rebuilds the clip path for the new size. draw
 * applies the clip only while some radius is positive.
 */
package com.selteto.ui.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import resources.R

class RenralixFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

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
                R.styleable.RenralixFrameLayout,
                defStyleAttr,
                0
            )
            try {
                cornerRadius = typedArray.getDimension(
                    R.styleable.RenralixFrameLayout_zf_cornerRadius,
                    0f
                )
                // A default of -1 marks the attribute as absent, so toRadiusOrNull yields null and
                // the corner falls back to cornerRadius. An explicit 0 is kept: with cornerRadius
                // 8dp and topLeftRadius 0, the top-left corner is square and the other three are
                // 8dp.
                topLeftRadius = typedArray.getDimension(
                    R.styleable.RenralixFrameLayout_zf_topLeftRadius,
                    -1f
                ).toRadiusOrNull()
                topRightRadius = typedArray.getDimension(
                    R.styleable.RenralixFrameLayout_zf_topRightRadius,
                    -1f
                ).toRadiusOrNull()
                bottomLeftRadius = typedArray.getDimension(
                    R.styleable.RenralixFrameLayout_zf_bottomLeftRadius,
                    -1f
                ).toRadiusOrNull()
                bottomRightRadius = typedArray.getDimension(
                    R.styleable.RenralixFrameLayout_zf_bottomRightRadius,
                    -1f
                ).toRadiusOrNull()
            } finally {
                typedArray.recycle()
            }
        }
        // The view has not been measured yet, so width and height are 0 and this only resets the
        // path; the usable path is built in onSizeChanged.
        updateRoundRect(width, height)
    }

    /**
     * True if any effective radius is positive; when it is false, draw skips clipping entirely.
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
        if (w <= 0 || h <= 0 || !hasCornerRadius()) {
            invalidate()
            return
        }

        // The clip covers the whole view in its local coordinates.
        clipRect.set(0f, 0f, w.toFloat(), h.toFloat())
        val tl = topLeftRadius ?: cornerRadius
        val tr = topRightRadius ?: cornerRadius
        val bl = bottomLeftRadius ?: cornerRadius
        val br = bottomRightRadius ?: cornerRadius

        // addRoundRect reads four x/y pairs clockwise from the top left: top-left, top-right,
        // bottom-right, bottom-left. Equal x and y give circular corners.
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
        // Clipping inside draw rather than dispatchDraw also clips the background. restoreToCount
        // removes the clip so the parent's canvas is left unchanged.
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
