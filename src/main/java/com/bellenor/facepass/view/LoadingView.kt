/*
 * Draws a spinning quarter-circle loader: a 90° stroked arc whose start angle a repeating linear
 * ValueAnimator sweeps from 0 to 360 over animationDuration, invalidating each frame so onDraw
 * redraws it at the new angle. Color, stroke width and duration come from XML attributes at
 * construction, and their setters update the paint and redraw. A change of duration restarts the
 * animation. onSizeChanged fits the arc to the smaller side, inset by half the stroke. The
 * animation runs while the view is attached and is cancelled on detach.
 */
package com.bellenor.facepass.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.bellenor.facepass.R

import kotlin.math.min

class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var arcRect = RectF()
    /**
     * Current rotation in degrees, written only by the animator's update listener.
     */
    private var startAngle = 0f
    private val sweepAngle = 90f
    private var animator: ValueAnimator? = null
    var color = Color.GRAY
        set(value) {
            field = value
            paint.color = value
            invalidate()
        }

    var strokeWidth = 8f.dpToPx()
        set(value) {
            field = value
            paint.strokeWidth = value
            invalidate()
        }
    var animationDuration = 1000L
        set(value) {
            field = value
            startAnimation()
        }

    init {
        // Defaults when an attribute is absent are blue, 8 dp and 1000 ms; assigning
        // animationDuration here already starts the animator through its setter.
        context.obtainStyledAttributes(attrs, R.styleable.LoadingView).apply {
            color = getColor(R.styleable.LoadingView_lv_color, Color.BLUE)
            strokeWidth = getDimension(R.styleable.LoadingView_lv_strokeWidth, 8f.dpToPx())
            animationDuration = getInt(R.styleable.LoadingView_lv_duration, 1000).toLong()
            recycle()
        }
        // Style and round caps are set only here; color and width repeat what the setters already
        // applied.
        paint.apply {
            color = this@LoadingView.color
            style = Paint.Style.STROKE
            strokeWidth = this@LoadingView.strokeWidth
            strokeCap = Paint.Cap.ROUND
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val size = min(w, h)
        // Insetting by half the stroke keeps the stroke inside the square; e.g. 100×60 px with an
        // 8 px stroke gives a rect from 4 to 56 on both axes.
        val padding = strokeWidth / 2
        arcRect = RectF(padding, padding, size - padding, size - padding)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint)
    }

    private fun startAnimation() {
        // Cancelling first leaves only one animator updating startAngle.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = animationDuration
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                startAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }
}
