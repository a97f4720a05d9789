package com.tencent.wns.session;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionUtil {
	private static final AtomicInteger sessionNo = new AtomicInteger();
	private static final AtomicBoolean connected = new AtomicBoolean();

	public static int generateSessionNo() {
		return sessionNo.incrementAndGet();
	}

	public static String getConnectFailReason(int type) {
		switch (type) {
			case 1: return "connect failed";
			case 2: return "handshake failed";
			case 3: return "packet error";
			default: return "reason " + type;
		}
	}

	/** True once per process, for the first connect report. */
	public static boolean isFirstConnect() {
		return connected.compareAndSet(false, true);
	}
}
