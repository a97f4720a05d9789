/*
 * Callback that receives an event ID with an accompanying argument object.
 */
package com.tencent.wns.session;

public abstract interface NotificationListener {
	public abstract void onEvent(int eventID, Object userArgs);
}
