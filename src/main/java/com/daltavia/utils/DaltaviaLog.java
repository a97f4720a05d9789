/*
 * Sends log calls through one on/off switch and one shared tag. Each level method joins the
 * caller's tag and message as "tag::msg" and passes the result to FileLog under the class-wide
 * tag. The info, error and exception methods also write to the Android log. writeLog hands a
 * context and a path to FileLog.init.
 */
package com.daltavia.utils;

import android.content.Context;
import android.util.Log;

public final class DaltaviaLog {
	/**
	 * Every level method checks this flag, and no method here ever sets it to false.
	 */
	private static boolean enabled = true;
	/**
	 * This outer tag is used for every Android and FileLog call, and setTag replaces it. The tag a
	 * caller passes only ends up inside the message text.
	 */
	private static String tag = "DaltaviaMobile";
	
	public static void writeLog(Context context, String path){
		FileLog.init(context, path);
	}

	public static void setTag(String newTag) {
		tag = newTag;
	}

	/**
	 * The parameter tag hides the field of the same name, so the field has to be written as
	 * DaltaviaLog.tag.
	 */
	public static void verbose(String tag, String msg) {
		if (enabled) {
			String message = formatMessage(tag, msg);
			FileLog.verbose(DaltaviaLog.tag, message);
		}
	}
	
	private static String formatMessage(String tag, String msg) {
		StringBuilder sb = new StringBuilder();
		// For example, tag "Net" and msg "timeout" give "Net::timeout", and a null argument is
		// appended as "null".
		sb.append(tag).append("::").append(msg);
		return sb.toString();
	}
	
	public static void debug(String tag, String msg) {
		if (enabled) {
			String message = formatMessage(tag, msg);
			FileLog.debug(DaltaviaLog.tag, message);
		}
	}

	public static void info(String tag, String msg) {
		if (enabled) {
			String message = formatMessage(tag, msg);
			Log.i(DaltaviaLog.tag, message);
			FileLog.info(DaltaviaLog.tag, message);
		}
	}

	public static void warn(String tag, String msg) {
		if (enabled) {
			String message = formatMessage(tag, msg);
			FileLog.warn(DaltaviaLog.tag, message);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			String message = formatMessage(tag, msg);
			Log.e(DaltaviaLog.tag, message);
			FileLog.error(DaltaviaLog.tag, message);
		}
	}

	public static void logException(String tag, Throwable e) {
		if (enabled) {
			// The message is only "tag::" because msg is empty, so all the detail comes from the
			// throwable.
			Log.e(DaltaviaLog.tag, formatMessage(tag, ""), e);
			FileLog.logException(formatMessage(tag, ""), e);
		}
	}
}
