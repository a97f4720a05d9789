/*
 * Answers two yes-or-no questions for a heartbeat type byte. HeartbeatManager's task logs a
 * warning when shouldResetPeriod returns true.
 */
package com.tencent.wns.heartbeat;

public abstract class HeartbeatStrategy {
	public abstract boolean shouldKeepAlive(byte heartbeatType);
	
	public abstract boolean shouldResetPeriod(byte heartbeatType);
}
