/*
 * Holds lazily built WNS service objects behind Singleton holders: each holder's create() builds
 * the instance, and getService hands callers whatever the service holder's get() returns, an
 * IPC-based WnsIpcService.
 */
package com.tencent.wns.client.inte;

import com.tencent.base.util.Singleton;
import com.tencent.wns.ipcclient.WnsClientBridge;
import com.tencent.wns.ipcclient.WnsIpcService;

public final class WnsServiceHolder {

    private static final Singleton<WnsService> service = new Singleton() {
        @Override
        protected final Object create() {
            return new WnsIpcService();
        }
    };

    private static final Singleton<WnsRemoteService> authService = new Singleton() {
        @Override
        protected final Object create() {
            return new WnsClientBridge();
        }
    };

    public static WnsService getService() {
        return service.get();
    }
}
