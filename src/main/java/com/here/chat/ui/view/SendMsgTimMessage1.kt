package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatAdapterItem

class SendMsgTimMessage1(private val chatView: ChatView, private val chatAdapterItem: ChatAdapterItem) :
        (ChatAdapterItem) -> Unit {
    override fun invoke(message: ChatAdapterItem) {
        // Refreshes the adapter so the sent message's row is redrawn; the message argument is
        // ignored.
        chatView.chatAdapter.notifyDataSetChanged()
    }
}
