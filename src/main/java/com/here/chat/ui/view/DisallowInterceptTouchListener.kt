/*
 * Stops the touched view's parent from intercepting the gesture, returning false so the view
 * itself still receives and handles the event.
 */
package com.here.chat.ui.view

import android.view.MotionEvent
import android.view.View

class DisallowInterceptTouchListener : View.OnTouchListener {

    companion object {
        @JvmField
        val instance = DisallowInterceptTouchListener()
    }

    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        v.parent.requestDisallowInterceptTouchEvent(true)
        return false
    }
}
