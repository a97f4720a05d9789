/*
 * Contract for one server connection: report availability and connection state, send a packet tied
 * to a request, take events, reset, and classify error codes as the same or retryable.
 */
package com.tencent.wns.session;

import com.tencent.wns.data.protocol.Request;

public abstract interface ConnectionGate {
	public abstract boolean isAvailable();

	public abstract boolean sendPacket(long uniqueId, int sendTick, byte[] data, byte mtu, Request req);

	public abstract boolean handleEvent(int event, String appArgs, Object userArgs);

	public abstract boolean isConnected();

	public abstract void reset();

	public abstract boolean isSameError(int errCode, int subErrCode);

	public abstract boolean isRetryable(int errCode);
}
