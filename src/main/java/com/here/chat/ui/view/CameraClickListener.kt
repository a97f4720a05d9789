/*
 * Opens the camera activity from the chat view's context whenever a click is not flagged by the
 * debouncer as a rapid repeat.
 */
package com.here.chat.ui.view

import android.content.Intent
import android.view.View
import com.here.chat.ui.CameraActivity
import com.here.chat.util.ClickDebouncer

class CameraClickListener(private val chatView: ChatView) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!ClickDebouncer.isRapidRepeat()) {
            val intent = Intent(chatView.context, CameraActivity::class.java)
            chatView.context.startActivity(intent)
        }
    }
}
