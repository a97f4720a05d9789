/*
 * Treats a message of unknown type like any other: if its conversation is the current peer, it
 * becomes the chat view's latest message.
 */
package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatAdapterItem
import com.here.chat.logic.manager.ChatStateManager

class ReceiveUnknownMsgListener(private val chatView: ChatView) : (String, ChatAdapterItem) -> Unit {
    override fun invoke(conversationId: String, msgBean: ChatAdapterItem) {
        if (ChatStateManager.isCurrentPeer(conversationId)) {
            chatView.setLastLocalMessage(msgBean)
        }
    }
}
