/*
 * A relative layout that removes the top system window inset before passing insets on, so no space
 * is applied for the top inset while left, right and bottom still apply. It covers both the older
 * fitSystemWindows path and, from API 20, dispatchApplyWindowInsets.
 */
package com.here.chat.ui.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.WindowInsets

import com.daltavia.utils.DaltaviaLog

class FitRelativeLayoutApi20 : InterceptRelativeLayout {
    private val TAG: String = InterceptRelativeLayout::class.java.simpleName

    internal constructor(context: Context) : super(context)

    internal constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    internal constructor(context: Context, attributeSet: AttributeSet, def: Int) : super(context, attributeSet, def)


    /**
     * Older inset path: zeroes top on the given Rect in place before the parent handles it.
     */
    protected override fun fitSystemWindows(insets: Rect): Boolean {
        DaltaviaLog.debug(TAG, "fitSystemWindows")
        insets.top = 0
        return super.fitSystemWindows(insets)
    }

    override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
        DaltaviaLog.debug(TAG, "dispatchApplyWindowInsets")

        var newInsets = insets
        // replaceSystemWindowInsets exists from API 20 (KITKAT_WATCH); below that, insets pass
        // through unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            newInsets = insets.replaceSystemWindowInsets(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom)
        }

        val windowInsets = super.dispatchApplyWindowInsets(newInsets)
        return windowInsets
    }

}
