/*
 * Receives new TIM messages and passes each one to IMSDKManager.handleNewMessage, logging list
 * sizes and message ids along the way.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener

class NewMessageListener : TIMMessageListener {

    override fun onNewMessages(timMessageList: MutableList<TIMMessage>): Boolean {
        val filterTimMessageList = timMessageList.filter {
            it.elementCount >= 0
        }
        DaltaviaLog.debug("IMSDKManager", "after filter received timMessage list size: " + filterTimMessageList.size)
        // When no message passes the element-count check, nothing is handled.
        if (filterTimMessageList.isEmpty()) {
            DaltaviaLog.debug("IMSDKManager", "after filter received timMessage list is empty")
            return false
        }

        for (timMessage in timMessageList) {
            DaltaviaLog.debug("IMSDKManager", "received timMessage list size: " + timMessageList.size + " msgId: " + timMessage.msgUniqueId)
            IMSDKManager.handleNewMessage(timMessage)
        }

        // Both paths return false, so that is the value the SDK receives for every batch.
        return false
    }
}
