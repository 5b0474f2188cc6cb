// Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which no registry here serves: an
// ImageView that fits its image and, once zoomable, zooms it with a two-finger pinch.
package com.github.chrisbanes.photoview

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class PhotoView(context: Context?) : ImageView(context) {
    /**
     * This starts not zoomable, unlike PhotoView, which zooms until setZoomable(false) is called.
     */
    private var zoomable = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            pivotX = detector.focusX
            pivotY = detector.focusY
            scaleX = (scaleX * detector.scaleFactor).coerceIn(1f, 5f)
            scaleY = scaleX
            return true
        }
    })

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
        if (!zoomable) {
            scaleX = 1f
            scaleY = 1f
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean =
        if (zoomable) scaleDetector.onTouchEvent(event) else super.onTouchEvent(event)
}
