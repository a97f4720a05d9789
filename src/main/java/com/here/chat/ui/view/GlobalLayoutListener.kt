/*
 * Tracks the chat list's last known height in the chat view's pageIndex field and acts only when a
 * layout pass reports a different height.
 */
package com.here.chat.ui.view

import android.support.v7.widget.RecyclerView
import android.view.ViewTreeObserver
import com.here.chat.R

class GlobalLayoutListener(private val chatView: ChatView) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // when the chat list height changes, keep the newest message in view
        if (chatView.pageIndex != chatView.findViewById<RecyclerView>(R.id.chat_list).height) {
            chatView.pageIndex = chatView.findViewById<RecyclerView>(R.id.chat_list).height
            // Zero items is skipped, since itemCount - 1 would give position -1.
            if (chatView.chatAdapter.itemCount > 0) {
                chatView.findViewById<RecyclerView>(R.id.chat_list).scrollToPosition(chatView.chatAdapter.itemCount - 1)
            }
        }
    }
}
