/*
 * Static entry points stamp each call with the current thread and time and forward it to one
 * shared BaseLogger with a priority bit: verbose 1, debug 2, info 4, warn 8, error 16.
 */
package com.tencent.base.log;

public final class LogFacade {
    /**
     * Volatile so every call sees the latest logger; each method re-checks it for null before
     * forwarding.
     */
    private static volatile BaseLogger logger = new LogcatTracer();

    public static void verbose(String tag, String msg) {
        if (logger != null) {
            logger.log(1, Thread.currentThread(), System.currentTimeMillis(), tag, msg, null);
        }
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable thr) {
        if (logger != null) {
            logger.log(2, Thread.currentThread(), System.currentTimeMillis(), tag, msg, thr);
        }
    }

    public static void info(String tag, String msg) {
        // info and info2 have the same effect: both log at priority 4 without a throwable.
        info2(tag, msg);
    }

    public static void info2(String tag, String msg) {
        if (logger != null) {
            logger.log(4, Thread.currentThread(), System.currentTimeMillis(), tag, msg, null);
        }
    }

    public static void warn(String tag, String msg) {
        if (logger != null) {
            logger.log(8, Thread.currentThread(), System.currentTimeMillis(), tag, msg, null);
        }
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable thr) {
        if (logger != null) {
            logger.log(16, Thread.currentThread(), System.currentTimeMillis(), tag, msg, thr);
        }
    }
}
