package com.daltavia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期处理工具类
 * 
 */
public class DateUtils {
	/**
	 * Log tag
	 */
	private final static String TAG = DateUtils.class.getSimpleName();

	/**
	 * 缓存格式化对象
	 */
	private static final Map<String, SimpleDateFormat> formatCache = new HashMap<String, SimpleDateFormat>();

	/**
	 * 获取日期格式化对象
	 * @param fmt 日期格式
	 * @return 日期格式化对象
	 */
	protected static SimpleDateFormat getFormat(String fmt) {
		// The cache map is a plain HashMap with no locking, so concurrent first calls for the same
		// pattern can create two formatters.
		if (!formatCache.containsKey(fmt)) {
			SimpleDateFormat format = new SimpleDateFormat(fmt);
			formatCache.put(fmt, format);
			return format;
		}

		return formatCache.get(fmt);
	}

	/**
	 * 格式化日期
	 * @param date 待处理日期
	 * @param fmt 日期格式
	 * @return 格式化后的日期
	 */
	public static String formatDate(Date date, String fmt) {
		if (date == null) {
			return "";
		}

		SimpleDateFormat format = getFormat(fmt);
		// SimpleDateFormat keeps parse state internally, so each cached instance is locked while
		// in use.
		synchronized (format) {
			return format.format(date);
		}
	}

	/**
	 * 格式化日期
	 * @param milliseconds 待处理日期的毫秒数
	 * @param fmt 日期格式
	 * @return 格式化后的日期
	 */
	public static String formatDate(long milliseconds, String fmt) {
		return formatDate(new Date(milliseconds), fmt);
	}

	/**
	 * 转换字符串为日期
	 * @param date 待转换的字符串日期
	 * @param fmt 日期格式
	 * @return 转换后的日期，失败时为null
	 */
	public static Date parseDate(String date, String fmt) {
		// Null, empty or whitespace-only input returns null without logging; only a ParseException
		// is logged.
		if (date == null || date.trim().length() == 0) {
			return null;
		}

		try {
			SimpleDateFormat format = getFormat(fmt);
			synchronized (format) {
				return format.parse(date);
			}
		} catch (ParseException e) {
			DaltaviaLog.logException(TAG, e);
		}

		return null;
	}

	/**
	 * 判断两个日期是否在同一天
	 */
	public static boolean isSameDay(Date date1, Date date2){
		// Compares fields in the default time zone, so two instants on the same UTC day can differ
		// here; a null argument throws.
		return date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth() && date1.getDate() == date2.getDate();
	}
}
