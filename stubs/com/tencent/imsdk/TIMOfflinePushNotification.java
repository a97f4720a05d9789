// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

/** The notification for a message that reached this device's user while logged out. */
public class TIMOfflinePushNotification {
    final TIMMessage message;

    TIMOfflinePushNotification(TIMMessage message) {
        this.message = message;
    }
}
