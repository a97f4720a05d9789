/*
 * Close button handler for the friend confirmation popup: it finishes the hosting activity, then
 * records a close stat event whose content is the click_close_btn string.
 */
package com.here.chat.ui.fragment

import android.view.View
import com.here.chat.R
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk

class CloseClickListener(private val fragment: ConfirmFriendNotificationFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity!!.finish()
        StatSdk.trackPageEventWithContent(
            StatConstants.Pages.CONFIRM_FRIEND_NOTE,
            StatConstants.ConfirmFriendNote.CLOSE,
            fragment.getString(R.string.click_close_btn)
        )
    }
}
