/*
 * Shows an overlay that highlights views on screen, with white headings and lines over a colored
 * mask and an optional expand view. The comparator sorts highlights from top to bottom, and
 * findActivity recovers the hosting Activity from a view.
 */
package com.here.chat.util

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Color
import android.view.MotionEvent
import android.view.View

import com.here.chat.R
import com.wooplr.spotlight.SpotlightView
import com.wooplr.spotlight.shape.HighLight

import java.util.Comparator

object SpotlightHelper {
    /**
     * Orders highlights by the y coordinate of each target point. Any element that is not a
     * HighLight makes the cast throw ClassCastException.
     */
    class HighlightComparator<T>: Comparator<T> {
        override fun compare(o: T, o1: T): Int {
            o as HighLight
            o1 as HighLight

            return compareValues(o.getTarget().point.y, o1.getTarget().point.y)
        }
    }

    fun showSpotlight(highlightList: List<HighLight>, expand: View?, activity: Activity):SpotlightView{
        val builder = SpotlightView.Builder(activity)
        if(expand!=null) builder.setExpandView(expand)
        val spotlightView = builder.headingTvColor(Color.parseColor("#ffffff"))
                .headingTvSize(activity.applicationContext.resources.getDimensionPixelSize(R.dimen.guide_head_text_size))
                .maskColor(Color.parseColor("#CC00B0FF"))
                .highLight(highlightList)
                .lineAndArcColor(Color.parseColor("#ffffff"))
                .lineStroke(3)
                .dismissOnBackPress(true)
                .build()
        // Every touch is consumed, so nothing beneath the overlay reacts. Lifting a finger closes
        // the overlay only once its animation has ended.
        spotlightView.setOnSpotlinghViewTouchEvent(object: SpotlightView.OnSpotlinghViewTouchEvent{
            override fun onTouchEvent(event: MotionEvent?): Boolean {
                when(event?.action){
                    MotionEvent.ACTION_UP -> if(spotlightView.isAnimEnd) spotlightView.removeSpotlightView()
                }
                return true
            }
        })
        return builder.show()
    }

    fun findActivity(view: View): Activity {
        val activity: Activity
        val ctx = view.context
        // Unwraps at most one ContextWrapper layer, and any other context makes the cast throw.
        activity = if(ctx is Activity) ctx  else (ctx as ContextWrapper).baseContext as Activity
        return activity
    }
}
