/*
 * Task that hides HomeActivity's welcome layout. It looks the view up on each run, so it must run
 * after the layout is set.
 */
package com.here.chat.ui

import android.view.View
import android.widget.RelativeLayout

class HideWelcomeLayoutRunnable(private val activity: com.here.chat.ui.HomeActivity) : java.lang.Runnable {
    override fun run() {
        activity.findViewById<RelativeLayout>(com.here.chat.R.id.welcome_layout).visibility = View.GONE
    }
}
