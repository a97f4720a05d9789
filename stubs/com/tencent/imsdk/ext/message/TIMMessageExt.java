// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMMessage;

/** Read state and removal of one message. */
public class TIMMessageExt {
    private final TIMMessage message;

    public TIMMessageExt(TIMMessage message) {
        this.message = message;
    }

    public boolean isRead() {
        return IMStore.isRead(message);
    }

    /** For an own message: the peer has read it. */
    public boolean isPeerReaded() {
        return IMStore.isPeerRead(message);
    }

    /** Removes the message from local storage. */
    public boolean remove() {
        return IMStore.remove(message);
    }
}
