/*
 * Reports whether this call came within 500 ms of the previous one. Every call resets the
 * timestamp, and the very first call returns false.
 */
package com.here.chat.util;

public final class ClickDebouncer {

    private static long lastCallTime =0L;

    private final static long DELTA_TIME_MS = 500;

    public static synchronized boolean isRapidRepeat(){
        final long currentMs = System.currentTimeMillis();
        final boolean result = (currentMs - lastCallTime) <= DELTA_TIME_MS;
        lastCallTime = currentMs;
        return result;
    }
}
