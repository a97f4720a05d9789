package com.tencent.wns.network;

/** Events of a Connection, called on its thread. */
public interface ConnectionListener {
	boolean onStart();

	boolean onConnect(boolean success, int errorCode);

	boolean onDisconnect();

	boolean onError(int errorCode);

	boolean onTimeOut(int seqNo, int errorCode);

	boolean onRecv(byte[] data);

	boolean refreshRequest(int seqNo);

	boolean markRequestSent(int seqNo);
}
