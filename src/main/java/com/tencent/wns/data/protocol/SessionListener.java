package com.tencent.wns.data.protocol;

/**
 * What a RequestManager asks of its session. The session implements the last four; the first four
 * are answered through them.
 */
public interface SessionListener {
	/** A reply asked for a new connection (code 1062): handled as a session error. */
	public default void reconnect(int errCode) {
		onError(errCode);
	}

	/** Sends the request again (code 1053, stale session hash). */
	public default boolean retryRequest(Request request) {
		return sendRequest(request);
	}

	/** A request that was fully sent is failed when the network breaks; others are moved to another session. */
	public default boolean isSessionActive(int id) {
		return isSendDone(id);
	}

	public default int getSessionId() {
		return getSessionNo();
	}

	public boolean sendRequest(Request request);

	public int getSessionNo();

	public boolean isSendDone(int packageSeq);

	public void onError(int errorCode);
}
