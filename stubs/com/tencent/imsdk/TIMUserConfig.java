// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.message.TIMMessageReceiptListener;

/** The logged-in user's listeners and options; the ext configs copy and extend it. */
public class TIMUserConfig {
    protected TIMUserStatusListener userStatusListener;
    protected TIMConnListener connListener;
    protected TIMRefreshListener refreshListener;
    protected TIMFriendshipSettings friendshipSettings;
    protected boolean friendshipStorage;
    protected boolean readReceipt;
    protected boolean recentContact = true;
    protected TIMMessageReceiptListener receiptListener;

    public TIMUserConfig() {
    }

    protected TIMUserConfig(TIMUserConfig c) {
        userStatusListener = c.userStatusListener;
        connListener = c.connListener;
        refreshListener = c.refreshListener;
        friendshipSettings = c.friendshipSettings;
        friendshipStorage = c.friendshipStorage;
        readReceipt = c.readReceipt;
        recentContact = c.recentContact;
        receiptListener = c.receiptListener;
    }

    public TIMUserConfig setUserStatusListener(TIMUserStatusListener listener) {
        userStatusListener = listener;
        return this;
    }

    public TIMUserConfig setConnectionListener(TIMConnListener listener) {
        connListener = listener;
        return this;
    }

    public TIMUserConfig setRefreshListener(TIMRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public TIMUserConfig setFriendshipSettings(TIMFriendshipSettings settings) {
        friendshipSettings = settings;
        return this;
    }
}
