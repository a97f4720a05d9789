/*
 * Turns a bytes-per-second rate into short text in decimal units. The cut-offs are at 900, so a
 * value switches to the bigger unit a little before 1000.
 */
package com.daltavia.utils;

import java.text.DecimalFormat;

public class SpeedFormatter {

	private static long secondsPerMinute = 60;
	private static long secondsPerHour = 3600;
	private static final String speedFormatterTag = SpeedFormatter.class.getSimpleName();

	private SpeedFormatter() {
	}

	public static String formatSpeed(double speedInBytesPerSec) {
		StringBuilder sb = new StringBuilder();
	
		// For example, 899 gives "<1KB/s", 950 gives "1KB/s" because "#" rounds to a whole number,
		// and 1500000 gives "1.5MB/s".
		double KB = (double) 900.0;
		double MB = (double) 900000.0;

		double speedInKBPerSec = speedInBytesPerSec / 1000.0;
		double speedInMBPerSec = speedInBytesPerSec / 1000000;
		DecimalFormat decimalFormat = null;
		if (speedInBytesPerSec < KB) {
			sb.append("<1KB/s");
		} else if (speedInBytesPerSec < MB) {
			decimalFormat = new DecimalFormat("#");
			sb.append(decimalFormat.format(speedInKBPerSec)).append("KB/s");
		} else {
			decimalFormat = new DecimalFormat("#0.0");
			sb.append(decimalFormat.format(speedInMBPerSec)).append("MB/s");
		}
		return sb.toString();
	}

}
