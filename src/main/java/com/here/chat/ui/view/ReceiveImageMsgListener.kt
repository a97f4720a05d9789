/*
 * Shows an incoming image message as the chat view's latest message, but only when it belongs to
 * the conversation that is currently open.
 */
package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatAdapterItem
import com.here.chat.logic.manager.ChatStateManager

class ReceiveImageMsgListener(private val chatView: ChatView) : (String, ChatAdapterItem) -> Unit {
    override fun invoke(conversationId: String, message: ChatAdapterItem) {
        if (ChatStateManager.isCurrentPeer(conversationId)) {
            chatView.setLastLocalMessage(message)
        }
    }
}
