// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMUserConfig;

/** The user config with the message options: read receipts and recent contacts. */
public class TIMUserConfigMsgExt extends TIMUserConfig {
    public TIMUserConfigMsgExt(TIMUserConfig config) {
        super(config);
    }

    public TIMUserConfigMsgExt enableReadReceipt(boolean enabled) {
        readReceipt = enabled;
        return this;
    }

    public TIMUserConfigMsgExt enableRecentContact(boolean enabled) {
        recentContact = enabled;
        return this;
    }

    public TIMUserConfigMsgExt setMessageReceiptListener(TIMMessageReceiptListener listener) {
        receiptListener = listener;
        return this;
    }
}
