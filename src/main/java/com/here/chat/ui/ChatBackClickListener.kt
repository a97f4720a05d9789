/*
 * Handles the chat back button by asking HomeActivity to close the chat, then records a chat-page
 * back event with a fixed content label.
 */
package com.here.chat.ui

import android.view.View

class ChatBackClickListener(private val activity: com.here.chat.ui.HomeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.closeChat()
        com.here.chat.stat.StatSdk.trackPageEventWithContent(com.here.chat.stat.StatConstants.Pages.CHAT, com.here.chat.stat.StatConstants.Chat.BACK, "点击界面中的返回键")
    }
}
