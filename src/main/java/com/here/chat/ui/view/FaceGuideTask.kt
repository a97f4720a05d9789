/*
 * Runnable that shows a spotlight guide over the chat view's face pager, with one
 * rounded-rectangle highlight carrying the guide text.
 */
package com.here.chat.ui.view

import android.support.v4.view.ViewPager

import com.here.chat.R
import com.here.chat.util.SpotlightHelper
import com.wooplr.spotlight.shape.HighLight
import com.wooplr.spotlight.target.ViewTarget

import java.util.ArrayList

class FaceGuideTask(private val chatView: ChatView) : Runnable {
    override fun run() {
        // Removes any spotlight already showing so guides never stack; the one built below is
        // stored back on the chat view for the next run to remove.
        chatView.getSpotLight()?.removeSpotlightView()

        // If the pager is absent, nothing is shown.
        chatView.findViewById<ViewPager>(R.id.face_viewpager)?.also {
            val highLights = ArrayList<HighLight>()
            highLights.add(HighLight(ViewTarget(it), false).setType(HighLight.Type.ROUND_RECT).setLineHeight(104)
                    .setHeadText(it.context.getString(R.string.guide_face))
                    .setPadding(-25, -25, -50,
                            it.resources.getDimensionPixelSize(R.dimen.guide_face_padding_bottom))
                    .setRoundConner(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(50)))
            chatView.setSpotLight(SpotlightHelper.showSpotlight(highLights, null, SpotlightHelper.findActivity(it)))
        }
    }
}
