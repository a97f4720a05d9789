/*
 * Handles the result of loading a conversation's messages. It stores the first message that has
 * elements and passes MessageUtils.shouldNotify as the conversation's last message, registers the
 * conversation in IMSDKManager.conversationMap by peer, and then refreshes the listener.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMRefreshListener
import com.tencent.imsdk.TIMValueCallBack

class ConversationLoadCallback internal constructor(private val conversation: TIMConversation, private val listener: TIMRefreshListener?) : TIMValueCallBack<List<TIMMessage>?> {

    override fun onSuccess(messages: List<TIMMessage>?) {
        // A null list gives null. The map step only logs each non-empty message, so messages that
        // shouldNotify later drops are logged too.
        val message = messages
                ?.filter { it.elementCount > 0 }
                ?.map {
                    DaltaviaLog.debug("IMSDKManager", "loadConversations peer = " + conversation.peer + " , " + MessageUtils.getDisplayText(it))
                    it
                }
                ?.filter { MessageUtils.shouldNotify(it) }
                ?.firstOrNull()
        MessageUtils.setLastMessage(conversation, message)
        IMSDKManager.conversationMap[conversation.peer] = conversation
        DaltaviaLog.debug("IMSDKManager", "conversation : " + conversation.peer)
        listener?.onRefresh()
    }

    /**
     * On failure nothing is stored, but the listener is still refreshed, so callers see a refresh
     * either way.
     */
    override fun onError(code: Int, desc: String?) {
        listener?.onRefresh()
    }
}
