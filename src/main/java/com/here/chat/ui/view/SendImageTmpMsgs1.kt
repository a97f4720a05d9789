/*
 * Reports upload progress for an image being sent: finds the user's own item for that message in
 * the open chat and sets the progress on its image view.
 */
package com.here.chat.ui.view

import com.here.chat.R
import com.here.chat.logic.manager.ChatAdapterItem
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.view.ProcessImageView
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMMessage

class SendImageTmpMsgs1(private val chatView: ChatView) : (Int, TIMMessage) -> Unit {
    override fun invoke(progess: Int, msg: TIMMessage) {
        if (ChatStateManager.isCurrentPeer(msg.conversation.peer)) {
            // Walking backwards from the end reaches a recently sent message first, and the walk
            // stops at the first item whose unique id matches.
            val iterator = chatView.chatAdapter.data.listIterator(chatView.chatAdapter.data.size)
            while (iterator.hasPrevious()) {
                val next = iterator.previous() as ChatAdapterItem
                DaltaviaLog.debug(ChatView.TAG, "mChatAdapter.data.indexOfLast --------- " + next.position)
                if (next.itemType == ChatAdapterItem.TYPE_SELF && next.timMessage.msgUniqueId == msg.msgUniqueId) {
                    val msgPic = chatView.chatAdapter.getViewByPosition(next.position, R.id.image)
                    // If the looked-up view is null or not a ProcessImageView, this progress
                    // update is dropped.
                    if (msgPic is ProcessImageView) {
                        msgPic.setProgress(progess)
                    }
                    break
                }
            }
        }
    }
}
