/*
 * Opens the user center from the home screen with an empty argument.
 */
package com.here.chat.ui

import android.support.design.widget.BottomSheetBehavior
import android.view.View

class OpenLocateClickListener(private val activity: com.here.chat.ui.HomeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // When the chat sheet is in any state other than hidden, a SkipTrack is pushed first. It
        // carries HomeActivity, the current friend (an empty string if none) and the value 2.
        if (activity.chatSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            com.here.chat.logic.manager.SkipTrackManager
                    .push(com.here.chat.logic.manager.SkipTrack(
                            com.here.chat.ui.HomeActivity::class.java, com.here.chat.logic.manager.ChatStateManager.getCurrentFriend() ?: "", 2))
        }
        activity.openUserCenter("")
    }
}
