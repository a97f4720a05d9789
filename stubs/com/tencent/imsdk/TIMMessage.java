// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

/** A message: its elements, and once sent its conversation, sender, time (seconds) and status. */
public class TIMMessage {
    final List<TIMElem> elems = new ArrayList<>();
    long msgUniqueId = IMStore.nextId();
    long timestamp = System.currentTimeMillis() / 1000;
    String sender = "";
    TIMConversation conversation;
    volatile TIMMessageStatus status = TIMMessageStatus.Sending;
    boolean self;
    boolean read;
    boolean peerRead;
    TIMMessageOfflinePushSettings offlinePushSettings;

    /** 0 when added. */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    public long getElementCount() {
        return elems.size();
    }

    public String getSender() {
        return sender;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public long getMsgUniqueId() {
        return msgUniqueId;
    }

    public long timestamp() {
        return timestamp;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public boolean isSelf() {
        return self;
    }

    public TIMMessageOfflinePushSettings getOfflinePushSettings() {
        return offlinePushSettings;
    }

    public void setOfflinePushSettings(TIMMessageOfflinePushSettings settings) {
        offlinePushSettings = settings;
    }

    @Override
    public String toString() {
        return "TIMMessage{id=" + msgUniqueId + ", sender=" + sender + ", elems=" + elems.size() + ", status=" + status + "}";
    }
}
