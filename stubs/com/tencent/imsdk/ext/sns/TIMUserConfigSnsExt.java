// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.TIMUserConfig;

/** The user config with the friendship options. */
public class TIMUserConfigSnsExt extends TIMUserConfig {
    public TIMUserConfigSnsExt(TIMUserConfig config) {
        super(config);
    }

    public TIMUserConfigSnsExt enableFriendshipStorage(boolean enabled) {
        friendshipStorage = enabled;
        return this;
    }
}
