/*
 * Holds the drawing state of one drawable animated inside a FaceAnimatePlayer: position,
 * translation, scale and alpha. Each setter for these asks the container to invalidate, so any
 * change made during an animation frame triggers a redraw. The companion constants are string
 * names matching those properties. The randomOffsetStep fields change without a redraw.
 */
package com.here.chat.ui.view

import android.graphics.PointF
import android.graphics.drawable.Drawable

class AnimateObject(var container: FaceAnimatePlayer, val drawable: Drawable, val startPoint: PointF?) {
    companion object {
        const val x = "x"
        const val y = "y"
        const val alpha = "alpha"
        const val scale = "scale"
        const val translationX = "tx"
        const val translationY = "ty"
    }

    var randomOffsetStepX = 0
    var randomOffsetStepY = 0

    var tx: Float = 0f
        set(value) {
            field = value
            tryInvalidate()
        }
    var ty: Float = 0f
        set(value) {
            field = value
            tryInvalidate()
        }
    var scale: Float = 1f
        set(value) {
            field = value
            tryInvalidate()
        }
    var alpha: Float = 1f
        set(value) {
            field = value
            tryInvalidate()
        }
    var x: Int = 0
        set(value) {
            field = value
            tryInvalidate()
        }
    var y: Int = 0
        set(value) {
            field = value
            tryInvalidate()
        }

    /**
     * Several property changes within one frame each call invalidate, and Android merges these
     * into a single pending redraw.
     */
    private fun tryInvalidate() {
        container.invalidate()
    }

    override fun toString(): String {
        return "scale: $scale, alpha: $alpha, x: $x, y: $y, randomOffsetStepX: $randomOffsetStepX, randowOffsetY: $randomOffsetStepY"
    }
}
