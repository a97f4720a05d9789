/*
 * Ignores the loaded conversation list and only fires the optional refresh listener. With a null
 * listener it returns Unit and does nothing.
 */
package com.here.chat.logic.manager

import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMRefreshListener
import io.reactivex.functions.Consumer

internal class RefreshListenerConsumer(private val listener: TIMRefreshListener?) : Consumer<ArrayList<TIMConversation>> {
    override fun accept(localConversations: ArrayList<TIMConversation>) = listener?.onRefresh() ?: Unit
}
