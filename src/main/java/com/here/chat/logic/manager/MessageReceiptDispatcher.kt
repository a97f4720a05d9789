/*
 * Fans each batch of read receipts from the TIM SDK out to every listener from
 * IMSDKManager.getReceiptListeners, in iteration order, passing the same list to each.
 */
package com.here.chat.logic.manager

import com.tencent.imsdk.ext.message.TIMMessageReceipt
import com.tencent.imsdk.ext.message.TIMMessageReceiptListener

class MessageReceiptDispatcher : TIMMessageReceiptListener {

    companion object {

        val instance = MessageReceiptDispatcher()

    }

    override fun onRecvReceipt(list: List<TIMMessageReceipt>) {
        for (listener in IMSDKManager.getReceiptListeners()) {
            listener.onRecvReceipt(list)
        }
    }

}
