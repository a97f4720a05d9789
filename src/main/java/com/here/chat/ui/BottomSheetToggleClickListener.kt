/*
 * Toggles HomeActivity's conversation bottom sheet. A hidden sheet is passed to switchBottomSheet;
 * a sheet in any other state is hidden directly. Each branch logs its own stat event, so the event
 * shows whether the tap opened or closed the sheet.
 */
package com.here.chat.ui

import android.support.design.widget.BottomSheetBehavior
import android.view.View

class BottomSheetToggleClickListener(private val activity: com.here.chat.ui.HomeActivity)
    : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only STATE_HIDDEN counts as closed. Collapsed, expanded, dragging and settling sheets
        // all take the else branch and get hidden.
        when (activity.conversationSheetBehavior.state) {
            BottomSheetBehavior.STATE_HIDDEN -> {
                switchBottomSheet(activity, activity.conversationSheetBehavior)
                com.here.chat.stat.StatSdk.trackPageEvent(com.here.chat.stat.StatConstants.Pages.HOME, com.here.chat.stat.StatConstants.Home.TO_CONVERSATION)
            }
            else -> {
                com.here.chat.stat.StatSdk.trackPageEventWithContent(com.here.chat.stat.StatConstants.Pages.CONVERSATION, com.here.chat.stat.StatConstants.Conversation.BACK, activity
                        .getString(com.here.chat.R.string.click_close_btn))
                activity.conversationSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
    }
}
