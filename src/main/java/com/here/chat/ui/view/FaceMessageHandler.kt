/*
 * Runs on the given looper and turns each message, whose obj must be a ReceiveFacAnimParam, into a
 * face animation on the chat view; a null message throws.
 */
package com.here.chat.ui.view

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.daltavia.utils.DaltaviaLog

class FaceMessageHandler(private val chatView: ChatView, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        val faceInfo = msg!!.obj as ReceiveFacAnimParam
        DaltaviaLog.debug(ChatView.TAG, "handleMessage " + faceInfo.count + " " + faceInfo.userId)
        chatView.playReceiveFaceAnim(faceInfo.userId, faceInfo.index, faceInfo.count)
    }

}
