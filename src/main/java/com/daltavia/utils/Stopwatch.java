/*
 * Measures wall-clock milliseconds from startTime, which is set at construction or by restart, and
 * logs the time in readable form through DaltaviaLog. logVerbose records stopTime and logs at
 * verbose level. logElapsed measures up to now without changing stopTime and lets the caller
 * choose verbose or debug. After reset, startTime is 0, so the next measurement lands in the
 * over-an-hour branch unless restart is called first.
 */
package com.daltavia.utils;

import android.text.TextUtils;

public final class Stopwatch {
	/**
	 * This field is public, so callers can set the start time directly.
	 */
	public long startTime = 0;
	private long stopTime = 0;

	public Stopwatch() {
		startTime = System.currentTimeMillis();
	}

	public final void restart() {
		startTime = System.currentTimeMillis();
	}

	public final Stopwatch reset() {
		startTime = stopTime = 0;
		return this;
	}

	/**
	 * Sets stopTime to the current time and logs the duration from startTime to stopTime.
	 */
	public final void logVerbose(String tag, String prefix) {
		stopTime = System.currentTimeMillis();
		logDuration(tag, prefix, true,
				stopTime - startTime);
	}

	private static void logDuration(String tag, String prefix, boolean isVerbose,
			long duration) {
		String time = "";

		if (duration < 1000) {
			time = duration + "ms";
		} else if (duration < 60000) {
			// For example, 12345 ms gives "12s345ms".
			time = (duration / 1000) + "s" + (duration % 1000) + "ms";
		} else if (duration < 3600000) {
			// For example, 125000 ms becomes 125 s and gives "2min5s", with any leftover
			// milliseconds dropped.
			duration = duration / 1000;
			int min = (int) (duration / 60);
			int sec = (int) (duration % 60);
			time = min + "min" + sec + "s";
		} else {
			// Durations of one hour or more are not broken down into units.
			time = "not support time counter";
		}

		String m;
		if (!TextUtils.isEmpty(prefix)) {
			m = prefix + " consumed time :" + time;
		} else {
			// When prefix is null or empty, the message begins with a space.
			m = " consumed time :" + time;
		}

		if (isVerbose) {
			DaltaviaLog.verbose(tag, m);
		} else {
			DaltaviaLog.debug(tag, m);
		}
	}

	public final void logElapsed(String tag, String prefix, boolean isVerbose) {
		logDuration(tag, prefix, isVerbose,
				System.currentTimeMillis() - startTime);
	}
}
