/*
 * Holds one shared instance of each of three strategies, made when the class loads. Each getter
 * returns the same object on every call, so a caller can compare strategies by reference.
 */
package com.tencent.wns.heartbeat;

public final class HeartbeatStrategies {
	private static final HeartbeatStrategy aggressiveStrategy = new AggressiveHeartbeatStrategy();
	private static final HeartbeatStrategy simpleStrategy = new SimpleHeartbeatStrategy();
	private static final HeartbeatStrategy noHeartbeatStrategy = new NoHeartbeatStrategy();
	
	public static HeartbeatStrategy getAggressiveStrategy() {
		return aggressiveStrategy;
	}
	
	public static HeartbeatStrategy getSimpleStrategy() {
		return simpleStrategy;
	}
	
	public static HeartbeatStrategy getNoHeartbeatStrategy() {
		return noHeartbeatStrategy;
	}
}
