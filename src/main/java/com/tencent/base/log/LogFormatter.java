/*
 * Renders one log record as a line of the form P/yyyy-MM-dd HH:mm:ss.SSS [thread][tag] msg, plus a
 * stack trace block when a throwable is given. TimeCache keeps the broken-down fields of the last
 * timestamp and the bounds of its day, so times within that day are derived by adding elapsed
 * milliseconds with carries instead of building a Calendar. Every format call mutates the shared
 * buffer and cache without synchronization.
 */
package com.tencent.base.log;

import android.util.Log;

import java.util.Calendar;

public final class LogFormatter {
    /**
     * Reused across calls and emptied with setLength(0) at the start of each format.
     */
    private StringBuilder buffer = new StringBuilder();
    private TimeCache timeCache = new TimeCache();

    private final class TimeCache {
        long dayStartMillis;
        /**
         * Carry left by the latest wrapAround call; format reads it to decide whether to advance
         * the next larger unit.
         */
        int dayCarry;
        int dayOfMonth;
        int hourOfDay = 0;
        long lastTimeMillis;
        int millisecond = 0;
        int minute = 0;
        int month;
        long nextDayMillis;
        int second = 0;
        int year;

        private TimeCache() {
        }

        // Adds value to amount modulo max; the overflow (possibly negative) is left in dayCarry.
        final int wrapAround(int value, int amount, int max) {
            int rvalue = 0;
            int value2 = value + amount;
            this.dayCarry = 0;
            // Overflow: 1500 + 999 with max 1000 gives 2499, so carry 2 and result 499.
            if (value2 >= max) {
                this.dayCarry = value2 / max;
                rvalue = value2 - (this.dayCarry * max);
            } else if (value2 < 0) {
                // Underflow borrows: -1 with max 1000 gives 999 and carry -1; exactly -1000 gives
                // rvalue 1000, which equals max, so it becomes 0 with carry -1.
                this.dayCarry = (-value2) / max;
                rvalue = (this.dayCarry + 1) * max;
                rvalue += value2;
                if (rvalue != max) {
                    this.dayCarry++;
                } else {
                    rvalue = 0;
                }
                this.dayCarry = -this.dayCarry;
            } else {
                rvalue = value2;
            }
            return rvalue;
        }
    }

    LogFormatter() {
    }

    public final String format(int priority, Thread thread, long time, String tag, String msg, Throwable tr) {
        String stackTraceString;
        try {
            TimeCache cache;
            this.buffer.setLength(0);
            cache = this.timeCache;
            // lastTimeMillis of 0 marks an empty cache; times at or before this day's start, or at
            // or after the next midnight, are recomputed, while earlier times inside the day use
            // wrapAround's negative branch.
            if (cache.lastTimeMillis == 0 || time >= cache.nextDayMillis || time <= cache.dayStartMillis) {
                // Outside the cached day: recompute all fields from the calendar
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                cache.lastTimeMillis = time;
                // Calendar field numbers: 1 YEAR, 2 MONTH (0-based), 5 DAY_OF_MONTH, 11
                // HOUR_OF_DAY, 12 MINUTE, 13 SECOND, 14 MILLISECOND.
                cache.year = cal.get(1);
                cache.month = cal.get(2);
                cache.dayOfMonth = cal.get(5);
                cache.hourOfDay = cal.get(11);
                cache.minute = cal.get(12);
                cache.second = cal.get(13);
                cache.millisecond = cal.get(14);
                cal.set(cache.year, cache.month, cache.dayOfMonth, 0, 0, 0);
                // set(y, m, d, 0, 0, 0) leaves milliseconds untouched, so they are cleared
                // separately to land exactly on midnight.
                cal.set(14, 0);
                cache.dayStartMillis = cal.getTimeInMillis();
                cal.add(5, 1);
                cache.nextDayMillis = cal.getTimeInMillis();
            } else {
                // Same day: advance the cached time fields by the elapsed milliseconds
                cache.millisecond = cache.wrapAround((int) (time - cache.lastTimeMillis), cache.millisecond, 1000);
                if (cache.dayCarry != 0) {
                    cache.second = cache.wrapAround(cache.dayCarry, cache.second, 60);
                    if (cache.dayCarry != 0) {
                        cache.minute = cache.wrapAround(cache.dayCarry, cache.minute, 60);
                        if (cache.dayCarry != 0) {
                            cache.hourOfDay = cache.wrapAround(cache.dayCarry, cache.hourOfDay, 60);
                        }
                    }
                }
                cache.lastTimeMillis = time;
            }
            // Maps the priority bit to a letter, reusing stackTraceString, which later holds the
            // result; unknown priorities print "-".
            switch (priority) {
                case 1:
                    stackTraceString = "V";
                    break;
                case 2:
                    stackTraceString = "D";
                    break;
                case 4:
                    stackTraceString = "I";
                    break;
                case 8:
                    stackTraceString = "W";
                    break;
                case 16:
                    stackTraceString = "E";
                    break;
                case 32:
                    stackTraceString = "A";
                    break;
                default:
                    stackTraceString = "-";
                    break;
            }
            this.buffer.append(stackTraceString).append('/');
            cache = this.timeCache;
            StringBuilder sb = this.buffer;
            sb.append(cache.year).append("-");
            // month is 0-based, so values 0 to 8 (shown as 1 to 9) get a leading zero before the
            // +1.
            if (cache.month < 9) {
                sb.append(0);
            }
            sb.append(cache.month + 1).append("-");
            if (cache.dayOfMonth < 10) {
                sb.append(0);
            }
            sb.append(cache.dayOfMonth).append(" ");
            if (cache.hourOfDay < 10) {
                sb.append(0);
            }
            sb.append(cache.hourOfDay).append(":");
            if (cache.minute < 10) {
                sb.append(0);
            }
            sb.append(cache.minute).append(":");
            if (cache.second < 10) {
                sb.append(0);
            }
            sb.append(cache.second).append(".");
            // Pads milliseconds to three digits: 7 becomes 007 and 42 becomes 042.
            if (cache.millisecond < 10) {
                sb.append("00");
            } else if (cache.millisecond < 100) {
                sb.append(0);
            }
            sb.append(cache.millisecond);
            this.buffer.append(' ').append('[');
            if (thread == null) {
                this.buffer.append("N/A");
            } else {
                this.buffer.append(thread.getName());
            }
            this.buffer.append(']').append('[').append(tag).append(']').append(' ').append(msg).append('\n');
            if (tr != null) {
                this.buffer.append("* Throwable : \n").append(Log.getStackTraceString(tr)).append('\n');
            }
            stackTraceString = this.buffer.toString();
        } catch (OutOfMemoryError e) {
            stackTraceString = "";
        }
        return stackTraceString;
    }
}
