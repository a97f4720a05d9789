// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;

import java.util.List;

public class TIMManagerExt {
    private static final TIMManagerExt INSTANCE = new TIMManagerExt();

    public static TIMManagerExt getInstance() {
        return INSTANCE;
    }

    /** Opens the identifier's local storage (kept in memory here). */
    public void initStorage(String identifier, TIMCallBack callback) {
        IMStore.initStorage(identifier, callback);
    }

    /** The logged-in user's conversations. */
    public List<TIMConversation> getConversationList() {
        return IMStore.conversations();
    }

    public boolean deleteConversation(TIMConversationType type, String peer) {
        return IMStore.deleteConversation(type, peer);
    }
}
