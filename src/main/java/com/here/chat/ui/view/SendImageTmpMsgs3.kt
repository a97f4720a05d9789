/*
 * Callback that refreshes one message row by id; width and path are ignored.
 */
package com.here.chat.ui.view

class SendImageTmpMsgs3(private val chatView: ChatView) : (Int, String, Long) -> Unit {
    override fun invoke(width: Int, path: String, msgId: Long) {
        chatView.notifyMsgItemUpdate(msgId)
    }
}
