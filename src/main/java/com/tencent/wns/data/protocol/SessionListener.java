package com.tencent.wns.data.protocol;

/**
 * Observer设计模式监听器, SessionManager,RequestManager监听Session的变化
 * 
 */
public interface SessionListener {
	/**
	 * Called when the server returns a code that needs a new connection.
	 */
	public void reconnect(int errCode);
	public boolean retryRequest(Request request);
	public boolean isSessionActive(int id);
	public int getSessionId();
}
