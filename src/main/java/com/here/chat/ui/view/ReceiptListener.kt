/*
 * Handles read receipts from the IM SDK by marking the newest of the user's own messages that the
 * peer has read as the adapter's last read item. The data is scanned from the end, so the first
 * match found is the newest one.
 */
package com.here.chat.ui.view

import com.here.chat.logic.manager.ChatAdapterItem
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.ui.adapter.ChatListAdapter
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMMessageStatus
import com.tencent.imsdk.ext.message.TIMMessageExt
import com.tencent.imsdk.ext.message.TIMMessageReceipt
import com.tencent.imsdk.ext.message.TIMMessageReceiptListener

class ReceiptListener(private val chatView: ChatView) : TIMMessageReceiptListener {
    override fun onRecvReceipt(receiptList: MutableList<TIMMessageReceipt>?) {
        val adapter = this.chatView.chatAdapter
        DaltaviaLog.debug(ChatListAdapter.TAG, "setLastMsgRead")
        var flag = false
        // A null receipt list throws here; receipts only for other conversations leave the flag
        // false, so nothing changes.
        for (receipt: TIMMessageReceipt in receiptList!!) {
            if (receipt.conversation.peer == ChatStateManager.currentPeer) {
                flag = true
            }
        }

        if (flag) {
            for (i in adapter.data.size - 1 downTo 0) {
                val item = adapter.data[i] as ChatAdapterItem
                if (item.itemType == ChatAdapterItem.TYPE_SELF) {
                    // Only messages that the peer has read and that were sent successfully
                    // qualify; older messages are never checked because the loop breaks on the
                    // first match.
                    if (TIMMessageExt(item.timMessage).isPeerReaded && item.timMessage.status() == TIMMessageStatus.SendSucc) {
                        //此处遍历所有的消息，设置底部文字

                        if (adapter.mLastReadItem != item) {
                            // The previous item's selection is cleared before the new item is set,
                            // so at most one item stays selected; the whole list is then redrawn.
                            if (adapter.mLastReadItem != null) {
                                adapter.mLastReadItem!!.selected = false
                                DaltaviaLog.debug(ChatListAdapter.TAG, "setLastMsgRead  mLastMsgReaded set false position = " + adapter.mLastReadItem?.position)

                            } else {
                                DaltaviaLog.debug(ChatListAdapter.TAG, "setLastMsgRead  mLastMsgReaded == null")
                            }
                            adapter.mLastReadItem = item
                            item.selected = true
                            adapter.notifyDataSetChanged()
                        }
                        break
                    }
                }
            }
        }
    }
}
