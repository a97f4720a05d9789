/*
 * Opens TimingHideActivity from HomeActivity and records a home-page stat event, without calling
 * overridePendingAnimation.
 */
package com.here.chat.ui

import android.content.Intent
import android.view.View

class TimingHideClickListener(private val activity: com.here.chat.ui.HomeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, TimingHideActivity::class.java))
        com.here.chat.stat.StatSdk.trackPageEvent(com.here.chat.stat.StatConstants.Pages.HOME, com.here.chat.stat.StatConstants.Home.TO_TIMING_HIDE)
    }
}
