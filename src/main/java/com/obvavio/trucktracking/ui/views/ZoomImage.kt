/*
 * The displayed matrix is rebuilt on every change as the fit-to-view matrix followed by
 * zoomMatrix, which holds only the user's pinch and drag in view pixels. A new drawable, a new
 * frame or a gesture triggers the rebuild.
 */
package com.obvavio.trucktracking.ui.views

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that fits its picture, zooms with a pinch (1x to MAX_ZOOM) and pans with a drag
 * while zoomed in.
 */
class ZoomImage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val zoomMatrix = Matrix()
    /**
     * This is the scale held in zoomMatrix, kept between 1 and MAX_ZOOM.
     */
    private var zoom = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // From 3.5, a factor of 1.5 would give 5.25 and is held at 4, so the matrix scales by
            // 4/3.5 around the fingers' focus.
            val newZoom = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            zoomMatrix.postScale(newZoom / zoom, newZoom / zoom, detector.focusX, detector.focusY)
            zoom = newZoom
            // Back at 1x the pan is dropped too, returning the picture to its fitted centre.
            if (zoom == 1f) zoomMatrix.reset()
            applyMatrix()
            return true
        }
    })

    init {
        // This is needed for imageMatrix to take effect.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        applyMatrix()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean = super.setFrame(l, t, r, b).also { applyMatrix() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            // While zoomed in, parents are told not to intercept, so a drag pans the picture
            // instead of scrolling them.
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(zoom > 1f)
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && zoom > 1f) {
                zoomMatrix.postTranslate(event.x - lastX, event.y - lastY)
                applyMatrix()
            }
        }
        // These are updated on every event, DOWN included, so the first move pans by its distance
        // from the touch point.
        lastX = event.x
        lastY = event.y
        return true
    }

    /** The picture fitted to the view and centred, then the user's zoom and pan on top. */
    private fun applyMatrix() {
        val picture = drawable ?: return
        if (width == 0 || height == 0 || picture.intrinsicWidth <= 0 || picture.intrinsicHeight <= 0) return
        val fit = Matrix()
        // CENTER scales uniformly and centres: 2000x1000 in a 1000x1000 view becomes 1000x500,
        // offset 250 down.
        fit.setRectToRect(
            RectF(0f, 0f, picture.intrinsicWidth.toFloat(), picture.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        fit.postConcat(zoomMatrix)
        imageMatrix = fit
    }

    companion object {
        private const val MAX_ZOOM = 4f
    }
}
