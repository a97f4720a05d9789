package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatAdapterItem

class SendMsgTimMessage1(private val chatView: ChatView, private val chatAdapterItem: ChatAdapterItem) :
        (ChatAdapterItem) -> Unit {
    override fun invoke(message: ChatAdapterItem) {
        // Passes the captured item's itemType as the adapter position; the message argument is
        // ignored.
        chatView.chatAdapter.notifyItemChanged(chatAdapterItem.itemType)
    }
}
