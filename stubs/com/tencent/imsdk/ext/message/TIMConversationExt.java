// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

/** History, unread count and read state of one conversation. */
public class TIMConversationExt {
    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    /** Up to count messages older than last (newest first) from local storage. */
    public void getLocalMessage(int count, TIMMessage last, TIMValueCallBack<List<TIMMessage>> callback) {
        List<TIMMessage> page = IMStore.page(conversation, count, last);
        IMStore.post(() -> callback.onSuccess(page));
    }

    /** Up to count messages older than last (newest first) from the server's history. */
    public void getMessage(int count, TIMMessage last, TIMValueCallBack<List<TIMMessage>> callback) {
        getLocalMessage(count, last, callback);
    }

    /** The newest count messages, newest first. */
    public List<TIMMessage> getLastMsgs(long count) {
        return IMStore.page(conversation, (int) Math.min(count, Integer.MAX_VALUE), null);
    }

    public long getUnreadMessageNum() {
        return IMStore.unread(conversation);
    }

    /** Marks the received messages up to message (all when null) read; the peer gets a read receipt. */
    public void setReadMessage(TIMMessage message, TIMCallBack callback) {
        IMStore.setRead(conversation, message, callback);
    }

    public void deleteLocalMessage(TIMCallBack callback) {
        IMStore.deleteLocal(conversation, callback);
    }
}
