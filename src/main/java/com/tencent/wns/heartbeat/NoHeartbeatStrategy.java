package com.tencent.wns.heartbeat;

/**
 * Returns true from shouldKeepAlive and false from shouldResetPeriod for every type, so the reset
 * warning never fires.
 */
public final class NoHeartbeatStrategy extends HeartbeatStrategy {
	@Override
	public final boolean shouldKeepAlive(byte heartbeatType) {
		return true;
	}
	
	@Override
	public final boolean shouldResetPeriod(byte heartbeatType) {
		return false;
	}
}
