/*
 * Runs with the new friend's UserInfo3 and works on IMSDKManager's pendingConversations and
 * conversationMap, both keyed by uid.
 */
package com.here.chat.logic.manager

import com.here.chat.common.hereapi.bean.UserInfo3

// Moves a pending conversation into the active map once its peer becomes a friend.
internal object FriendAddedListener : ((UserInfo3) -> Unit) {
    override fun invoke(friendItemBean: UserInfo3) {
        with(IMSDKManager) {
            // Acts only when the uid is pending and not yet active, so an active conversation is
            // never overwritten.
            if (pendingConversations.containsKey(friendItemBean.uid) && !conversationMap.containsKey(friendItemBean.uid)) {
                val conversation = pendingConversations.remove(friendItemBean.uid)
                conversationMap[friendItemBean.uid] = conversation!!
                // A stored last message is also passed to updateLastMessage. A conversation
                // without one is moved without that update.
                if (MessageUtils.getLastMessage(conversation) != null) {
                    updateLastMessage(friendItemBean.uid, MessageUtils.getLastMessage(conversation)!!)
                }
            }
        }
    }
}
