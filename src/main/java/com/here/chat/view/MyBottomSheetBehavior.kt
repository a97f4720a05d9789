package com.here.chat.view

import android.content.Context
import android.graphics.Rect
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The chat sheet's behavior: a touch that starts on the peek view (the horizontal photo strip)
 * stays with that view instead of dragging the sheet.
 */
class MyBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {
    private var peekView: View? = null
    private val rect = Rect()

    fun setPeekView(view: View) {
        peekView = view
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        val view = peekView
        if (view != null && view.visibility == View.VISIBLE && view.getGlobalVisibleRect(rect)
                && rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
            return false
        }
        return super.onInterceptTouchEvent(parent, child, event)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun from(view: View): MyBottomSheetBehavior<View> =
                (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as MyBottomSheetBehavior<View>
    }
}
