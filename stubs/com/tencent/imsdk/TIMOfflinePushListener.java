// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

/** Told when a message reaches this device's user while the user is not logged in. */
public interface TIMOfflinePushListener {
    void handleNotification(TIMOfflinePushNotification notification);
}
