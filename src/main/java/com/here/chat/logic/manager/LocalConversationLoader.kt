/*
 * Builds the C2C conversation list for all friends from local data. For each friend it fetches the
 * conversation, records its last notifiable message, and adds it to IMSDKManager.conversationMap
 * unless that peer already has an entry. The list is returned as the Callable's result.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import java.util.concurrent.Callable

internal object LocalConversationLoader : Callable<ArrayList<TIMConversation>> {
    override fun call(): ArrayList<TIMConversation> {
        // mapNotNull drops friends whose conversation lookup returns null.
        val localConversations = ArrayList(FriendManager.getFriends2()
                .mapNotNull {
                    val itemBeanConversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, it.uid)
                    itemBeanConversation?.let {
                        // Takes the first of up to 10 messages from getLastMsgs that has elements
                        // and passes shouldNotify. If none qualifies, the last message is set to
                        // null.
                        val message = itemBeanConversation
                                .getConversationExt()
                                .getLastMsgs(10)
                                .filter { it.elementCount > 0 }
                                .filter { MessageUtils.shouldNotify(it) }
                                .firstOrNull()
                        MessageUtils.setLastMessage(it, message)
                    }
                    itemBeanConversation
                })
        DaltaviaLog.debug("IMSDKManager", "local conversation $localConversations")
        localConversations.forEach {
            with(IMSDKManager) {
                val peer = it.peer
                // Existing entries, such as ones added by ConversationLoadCallback, are kept;
                // local results only fill gaps.
                if (!conversationMap.containsKey(peer)) {
                    conversationMap.put(peer, it)
                }
            }
        }
        return localConversations
    }
}
