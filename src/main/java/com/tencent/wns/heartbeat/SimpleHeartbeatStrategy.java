/*
 * Fixed switch tables over the type byte decide both answers.
 */
package com.tencent.wns.heartbeat;

public final class SimpleHeartbeatStrategy extends HeartbeatStrategy {
	@Override
	public final boolean shouldKeepAlive(byte heartbeatType) {
		boolean shouldKeepAlive = false;
		// True only for types 1, 2, 3, 4 and 7; any other value, negatives included, gives false.
		switch (heartbeatType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
			shouldKeepAlive = true;
			break;
		default:
			break;
		}
		return shouldKeepAlive;
	}

	@Override
	public final boolean shouldResetPeriod(byte heartbeatType) {
		boolean shouldResetPeriod = false;
		// True for 1, 2, 5, 6, 7 and 8. So 1, 2 and 7 give true to both questions, 3 and 4 only
		// keep alive, and 5, 6 and 8 only reset.
		switch (heartbeatType) {
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
			shouldResetPeriod = true;
			break;
		default:
			break;
		}
		return shouldResetPeriod;
	}
	
	@Override
	public final String toString() {
		return "SimpleHeartbeatStrategy";
	}
}
