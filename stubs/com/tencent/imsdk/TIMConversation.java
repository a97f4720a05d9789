// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

/** One user's chat with one peer; its messages are kept oldest first. */
public class TIMConversation {
    final String owner;
    final String peer;
    final TIMConversationType type;
    final List<TIMMessage> messages = new ArrayList<>();

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    /** Stores the message as sent by the logged-in user, uploads its images, then hands a copy to the peer. */
    public void sendMessage(TIMMessage message, TIMValueCallBack<TIMMessage> callback) {
        IMStore.send(this, message, callback);
    }

    @Override
    public String toString() {
        return "TIMConversation{" + owner + "->" + peer + "}";
    }
}
