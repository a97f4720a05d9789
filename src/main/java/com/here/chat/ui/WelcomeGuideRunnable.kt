/*
 * Builds the first-run spotlight guide over the friend markers on HomeActivity's map. It creates
 * one circular highlight per marker, sorts them with SpotlightHelper's comparator and attaches the
 * guide text to the last one. The resulting SpotlightView is stored on the activity. When all of
 * its views are removed, the show_guide_welcome_home preference is set to true. Map gestures are
 * enabled at the end.
 */
package com.here.chat.ui

import com.here.chat.R
import com.here.chat.common.text.PrefsManager
import com.here.chat.util.SpotlightHelper
import com.daltavia.utils.DaltaviaLog
import com.wooplr.spotlight.SpotlightView
import com.wooplr.spotlight.shape.HighLight
import com.wooplr.spotlight.target.ViewTarget

class WelcomeGuideRunnable(private val activity: com.here.chat.ui.HomeActivity) : Runnable {

    override fun run() {
        com.daltavia.utils.DaltaviaLog.debug("HomeActivity", "showWelcomeHomeGuideIfNeed")
        val friendMarkerViewList = activity.friendMarkerViews
        val expandView = activity.layoutInflater.inflate(R.layout.home_guide, null)
        DaltaviaLog.debug("SpotlightUtils", "friendMarkerViewList.size = " + friendMarkerViewList.size)
        val highLights = ArrayList<HighLight>()
        // friendMarkerViews must hold at least one view, since last() and index 0 below throw on
        // an empty list.
        for (markerView in friendMarkerViewList) {
            // The marker coordinates are only logged; the highlight targets the view itself.
            val location = intArrayOf(markerView.x.toInt(), markerView.y.toInt())
            DaltaviaLog.debug("SpotlightUtils", " x = " + location[0] + " , y = " + location[1])
            highLights.add(HighLight(ViewTarget(markerView), true).setType(HighLight.Type.CIRCLE).setLineHeight(83)
                    .setRadius(75).setGravityLeft(58))
        }
        highLights.sortWith(SpotlightHelper.HighlightComparator<HighLight>())
        // the last highlight carries the guide text
        highLights.last().setOnlyHighLight(false)
        highLights.last().setHeadText(friendMarkerViewList[0].context.getString(R.string.guide_welcome_home))
        activity.setSpotlightView(SpotlightHelper.showSpotlight(highLights, expandView,
                SpotlightHelper.findActivity(friendMarkerViewList[0])))
        // The view is read back from the activity rather than taken from the return value, and !!
        // requires setSpotlightView to have stored a non-null view.
        val spotlightView = activity.getSpotlightView()!!
        // The listener clears itself after saving the flag, so it fires at most once for this
        // view.
        spotlightView.setOnRemoveSpotlightView(object : SpotlightView.OnRemoveSpotlightView {
            override fun onRemoveAllView() {
                PrefsManager.putBoolean("show_guide_welcome_home", true)
                spotlightView.setOnRemoveSpotlightView(null)
            }
        })
        activity.getMap2().getUiSettings().setAllGesturesEnabled(true)
    }
}
