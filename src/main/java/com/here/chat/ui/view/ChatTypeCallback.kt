/*
 * Reacts to the chat type picked from unread messages: the text type shows the text input, and any
 * other type refreshes the input state instead.
 */
package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatType
import com.daltavia.utils.DaltaviaLog

class ChatTypeCallback(private val chatView: ChatView) : (ChatType) -> Unit {
    override fun invoke(chatType: ChatType) {
        DaltaviaLog.debug(ChatView.TAG, "initChatTypeByUnreadMsg = ${chatType.name}")
        if (chatType == ChatType.TXT) {
            chatView.showTextInput(false)
        } else {
            chatView.refreshInputState()
        }
    }

}
