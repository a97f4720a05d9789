// Stand-in for the Huawei HMS push SDK (com.huawei.hms.support.api.push.HuaweiPush), an outside push service
// that can't be had. getToken on a connected client gives this app a push token (random, made once and kept in
// its preferences): the callback gets it, and so does the app's PushReceiver (onToken, by a broadcast of
// PushEventReceiver.ACTION_REGISTRATION).
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.Api;

public final class HuaweiPush {
    public static final Api PUSH_API = new Api("HuaweiPush.API");
    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi();
    public static final int RET_OK = 0;
    public static final int RET_NOT_CONNECTED = 907122031;

    private HuaweiPush() {
    }
}
