/*
 * Passes an incoming text message to the chat view as its latest local message; messages from any
 * other conversation are ignored.
 */
package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatAdapterItem
import com.here.chat.logic.manager.ChatStateManager

class ReceiveTextMsgListener(private val chatView: ChatView) : (String, ChatAdapterItem) -> Unit {
    override fun invoke(conversationId: String, msgBean: ChatAdapterItem) {
        if (ChatStateManager.isCurrentPeer(conversationId)) {
            chatView.setLastLocalMessage(msgBean)
        }
    }
}
