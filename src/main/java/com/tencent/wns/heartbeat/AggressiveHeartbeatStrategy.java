package com.tencent.wns.heartbeat;

/** Sends every heartbeat scene and restarts the period after each one. */
public final class AggressiveHeartbeatStrategy extends HeartbeatStrategy {
	@Override
	public final boolean shouldKeepAlive(byte heartbeatType) {
		return true;
	}

	@Override
	public final boolean shouldResetPeriod(byte heartbeatType) {
		return true;
	}

	@Override
	public final String toString() {
		return "AggressiveHeartbeatStrategy";
	}
}
