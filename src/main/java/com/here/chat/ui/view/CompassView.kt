package com.here.chat.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

import com.here.chat.R

class CompassView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var viewSize: Int = 0
    private var needleBitmap: Bitmap? = null

    private var currentAngle = 0f
    private var needleAngle = 0f

    init {
        needleBitmap = BitmapFactory.decodeResource(resources, R.drawable.toward_ic)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The needle is drawn in a square of the smaller side, so the rotation pivot is its
        // centre.
        viewSize = Math.min(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (isInEditMode) return

        // Clockwise difference to the needle
        val diff = (needleAngle - currentAngle + 360) % 360
        // Shortest path to needle
        val shortest = Math.min(diff, 360 - diff)

        // From current angle, go (a max of) 2 degrees to needle
        val t = Math.min(maxStep, shortest * easing)

        // Rotate in the direction that's shortest
        val rotation = if (diff < 180) t else (t * -1f)
        currentAngle += rotation

        // Saving before rotating lets restore undo the rotation for later drawing.
        canvas.save(Canvas.MATRIX_SAVE_FLAG)
        canvas.rotate(currentAngle, (viewSize / 2).toFloat(), (viewSize / 2).toFloat())
        // The needle is centred horizontally and hangs from the top edge, so it turns about the
        // view centre.
        canvas.drawBitmap(needleBitmap!!, (viewSize / 2 - needleBitmap!!.width / 2).toFloat(), 0f, null)
        canvas.restore()

        // Asks for another frame while the gap stays over 1 degree, driving the animation.
        invalidateIfMoved()
    }

    /**
     * We rotate the needle to where the compass is pointing, shortest route
     * @param angle Angle in degrees to rotate to
     */
    fun setNeedleAngle(angle: Float?) {
        // Throws on a null angle.
        needleAngle = angle!!

        invalidateIfMoved()
    }


    /**
     * We must redraw if the difference between the rotations
     * is over a certain threshold.
     *
     */
    private fun invalidateIfMoved() {
        // Compares the shortest angular difference, so across the 0/360 wrap, such as 359 against
        // 1, the gap counts as 2 degrees.
        val diff = ((currentAngle - needleAngle) % 360 + 360) % 360
        if (Math.min(diff, 360 - diff) > threshold) {
            invalidate()
        }
    }

    companion object {
        // Maximum 2 degrees per drawn frame
        private val maxStep = 2.0f

        // Ease towards the needle target by 10% per draw
        private val easing = 0.1f

        // Keep redrawing while the needle is further than this from its target
        private val threshold = 1.0f
    }
}
