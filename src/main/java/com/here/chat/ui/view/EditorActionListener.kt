/*
 * Sends the typed text when the keyboard's send action fires, then empties the field and drops the
 * stored text history for the current peer.
 */
package com.here.chat.ui.view

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.FriendManager

class EditorActionListener(private val chatView: ChatView) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, action: Int, event: KeyEvent?): Boolean {
        if (action == EditorInfo.IME_ACTION_SEND) {
            // Sending happens only when the friend check returns false; otherwise false is
            // returned and the editor's default handling runs.
            if (!FriendManager.checkCurrentUserFriend(chatView.context)) {
                chatView.sendText(v.text.toString())
                v.text = ""
                chatView.chatTextHistoryMap.remove(ChatStateManager.currentPeer)
                return true
            }
        }
        return false
    }
}
