/*
 * Posts each received face message, bundled as one param object with what 0, to the handler held
 * in the chat view's pageChangeListener field, so the animation runs on that handler's thread.
 */
package com.here.chat.ui.view

import android.os.Message
import com.daltavia.utils.DaltaviaLog

class ReceiveFaceMsgListener(private val chatView: ChatView) : (String, Int, Int) -> Unit {
    override fun invoke(userId: String, index: Int, count: Int) {
        DaltaviaLog.debug(ChatView.TAG, "receiveFaceMsgListener $userId $index $count")
        val handleMessage = Message.obtain(chatView.pageChangeListener, 0, ReceiveFacAnimParam(userId, index, count))
        chatView.pageChangeListener.sendMessage(handleMessage)
    }
}
