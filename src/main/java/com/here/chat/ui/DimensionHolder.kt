/*
 * Converts 60dp to pixels once, with the display metrics of the first context passed in, and
 * returns that cached value on every later call.
 */
package com.here.chat.ui

import android.content.Context
import android.util.TypedValue

object DimensionHolder {
    private var px60 = -1

    /**
     * Cached version of 60dp in pixels.
     */
    @JvmStatic
    fun getSixtyDpPx(context: Context): Int {
        if (px60 < 0) {
            val metrics = context.resources.displayMetrics
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f,
                    metrics).toInt()
            px60 = px
        }
        return px60
    }
}
