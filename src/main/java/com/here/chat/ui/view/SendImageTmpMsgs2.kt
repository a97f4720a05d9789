/*
 * Asks the chat view to refresh the list item for a sent image message, found by its unique
 * message id.
 */
package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatAdapterItem

class SendImageTmpMsgs2(private val chatView: ChatView) : (ChatAdapterItem) -> Unit {
    override fun invoke(chatItem: ChatAdapterItem) {
        chatView.notifyMsgItemUpdate(chatItem.timMessage.msgUniqueId)
    }
}
