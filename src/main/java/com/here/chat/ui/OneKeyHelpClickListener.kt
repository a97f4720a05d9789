/*
 * Opens the one-key help screen with HomeActivity's transition. It logs a home-page event whose
 * content is one of two fixed labels, chosen by whether GuardManager reports an SOS being sent.
 */
package com.here.chat.ui

import android.content.Intent
import android.view.View

class OneKeyHelpClickListener(private val activity: com.here.chat.ui.HomeActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.startActivity(Intent(activity, OneKeyHelpActivity::class.java))
        activity.overridePendingAnimation()
        com.here.chat.stat.StatSdk.trackPageEventWithContent(com.here.chat.stat.StatConstants.Pages.HOME, com.here.chat.stat.StatConstants.Home.TO_ONE_KEY_HELP,
                if (com.here.chat.logic.manager.GuardManager.hasSosSending()) "已求救" else "尚未求救")
    }
}
