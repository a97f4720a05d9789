/*
 * Opens the add-friend screen from the home screen, plays the activity's transition, records a
 * home-page stat event, and clears the add-friend red-dot hint by storing false under its
 * preference key and hiding its view at once.
 */
package com.here.chat.ui

import android.content.Intent
import android.view.View
import com.here.chat.common.text.PrefsManager

class AddFriendClickListener(private val activity: com.here.chat.ui.HomeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, AddFriendActivity::class.java).setFlags(999))
        activity.overridePendingAnimation()
        com.here.chat.stat.StatSdk.trackPageEvent(com.here.chat.stat.StatConstants.Pages.HOME, com.here.chat.stat.StatConstants.Home.TO_ADD_FRIEND)
        PrefsManager.putBoolean("guide_add_friend_red_point", false)
        activity.findViewById<View>(com.here.chat.R.id.ic_add_friend_iv_red_point).visibility = View.GONE
    }
}
