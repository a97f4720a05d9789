/*
 * When the edit text gains focus, the photo panel is hidden; if there is no draft, unread face
 * messages for the current peer are fetched and the text input is shown.
 */
package com.here.chat.ui.view

import android.view.View
import com.here.chat.logic.manager.ChatStateManager
import com.daltavia.utils.DaltaviaLog

class FocusChangeListener(private val chatView: ChatView) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        DaltaviaLog.debug(ChatView.TAG, "edit_text OnFocusChangeListener $hasFocus")
        if (hasFocus) {
            chatView.hidePhotoPanel()
            if (!ChatStateManager.hasDraft()) {
                chatView.getUnreadFaceMessages(ChatStateManager.currentPeer ?: "")
                chatView.showTextInput(false)
            }
        }
    }
}
