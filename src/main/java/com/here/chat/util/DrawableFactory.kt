/*
 * Builds a GradientDrawable with a solid fill, a uniform corner radius in pixels and a stroke of
 * the given width and color.
 */
package com.here.chat.util

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable

object DrawableFactory {
    @SuppressLint("WrongConstant")
    fun createRoundedDrawable(color:Int, radius:Int, strokeWidth:Int, strokeColor:Int):GradientDrawable{
        var drawable=GradientDrawable()
        drawable.setColor(color)
        drawable.gradientType=GradientDrawable.RECTANGLE
        drawable.cornerRadius=radius.toFloat()
        drawable.setStroke(strokeWidth,strokeColor)
        return drawable
    }
}
