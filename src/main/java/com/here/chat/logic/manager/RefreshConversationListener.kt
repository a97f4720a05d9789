/*
 * Wraps an optional TIMRefreshListener. A full refresh reloads conversations through IMSDKManager
 * and passes the wrapped listener on; per-conversation refreshes reach that listener only for
 * peers FriendManager counts as friends.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMRefreshListener

class RefreshConversationListener(private val listener: TIMRefreshListener?) : TIMRefreshListener {

    override fun onRefresh() {
        DaltaviaLog.debug("IMSDKManager", "localRefreshListener onRefresh , load conversation")
        IMSDKManager.loadConversations(listener)

    }

    override fun onRefreshConversation(refreshedConversations: MutableList<TIMConversation>?) {
        listener?.onRefreshConversation(refreshedConversations?.filter {
            FriendManager.isFriend(it.peer)
        })
    }
}
