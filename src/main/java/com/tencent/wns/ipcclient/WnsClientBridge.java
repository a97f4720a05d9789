/*
 * Declares a final class combining WnsIpcService's behaviour with the WnsRemoteService interface,
 * adding no members of its own.
 */
package com.tencent.wns.ipcclient;

import com.tencent.wns.client.inte.WnsRemoteService;

public final class WnsClientBridge extends WnsIpcService implements WnsRemoteService {
}
