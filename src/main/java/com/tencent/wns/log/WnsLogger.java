/*
 * Provides the single file-backed logger for run and debug logs. Its static helpers map each level
 * to a numeric code passed to the inherited log method: verbose 1, debug and trace 2, info 4, warn
 * 8, error 16. The first getInstance call builds the instance, which creates a FileTracer from the
 * inherited logConfig and registers itself as BaseLogger.activeLogger.
 */
package com.tencent.wns.log;

import com.tencent.base.log.FileTracer;

/**
 *
 * wns运行日志和debug日志都使用这个类 直接写到文件里去保存
 *
 */
public final class WnsLogger extends BaseLogger {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed logger.
     */
    private static volatile WnsLogger instance = null;

    public static WnsLogger getInstance() {
        if (instance == null) {
            synchronized (WnsLogger.class) {
                if (instance == null) {
                    instance = new WnsLogger();
                }
            }
        }
        return instance;
    }

    public static void verbose(String tag, String infoToLog) {
        getInstance().log(1, tag, infoToLog, null);
    }

    public static void debug(String tag, String infoToLog) {
        getInstance().log(2, tag, infoToLog, null);
    }

    /**
     * Uses the same code as debug, so trace and debug entries carry the same level.
     */
    public static void trace(String tag, String infoToLog) {
        getInstance().log(2, tag, infoToLog, null);
    }

    public static void info(String tag, String infoToLog) {
        getInstance().log(4, tag, infoToLog, null);
    }

    public static void info(String tag, String infoToLog, Throwable tr) {
    	getInstance().log(4, tag, infoToLog, tr);
    }

    public static void warn(String tag, String infoToLog) {
        getInstance().log(8, tag, infoToLog, null);
    }

    public static void warn(String tag, String infoToLog, Throwable tr) {
    	getInstance().log(8, tag, infoToLog, tr);
    }
    
    public static void error(String tag, String infoToLog) {
        getInstance().log(16, tag, infoToLog, null);
    }

    public static void error(String tag, String infoToLog, Throwable tr) {
    	getInstance().log(16, tag, infoToLog, tr);
    }

    protected WnsLogger() {
        // The tracer is set before this instance is published as activeLogger, then the preference
        // handler runs once with null arguments during construction.
        this.tracer = new FileTracer(logConfig);
        BaseLogger.activeLogger = this;
        onSharedPreferenceChanged(null, null);
    }

}
