package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatAdapterItem

class SendMsgTimMessage2(private val chatView: ChatView, private val chatAdapterItem: ChatAdapterItem) :
        (Int, String, Long) -> Unit {
    override fun invoke(width: Int, path: String, msgId: Long) {
        // Refreshes the adapter so the captured item is redrawn; width, path and msgId are
        // unused.
        chatView.chatAdapter.notifyDataSetChanged()
    }
}
