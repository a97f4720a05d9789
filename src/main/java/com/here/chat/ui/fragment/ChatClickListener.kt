/*
 * Positive button handler for the friend confirmation popup: it opens HomeActivity for the popup's
 * friend, tags the intent with popup type 2, records a stat event and calls PeekManager for that
 * friend.
 */
package com.here.chat.ui.fragment

import android.view.View
import com.here.chat.logic.manager.PeekManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.HomeActivity
import com.here.chat.ui.ProactivePopupActivity

class ChatClickListener(private val fragment: ConfirmFriendNotificationFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The fragment must be attached, because context is dereferenced with !! here and again
        // when the activity is started.
        val intent = HomeActivity.createIntent(
            fragment.context!!,
            0,
            fragment.msgData.friendUid
        )
        intent.putExtra(ProactivePopupActivity.TYPE_KEY, 2)
        fragment.context!!.startActivity(intent)
        StatSdk.trackPageEvent(StatConstants.Pages.CONFIRM_FRIEND_NOTE, StatConstants.ConfirmFriendNote.TO_CHAT)
        PeekManager.peekFriend(fragment.msgData.friendUid)
    }
}
