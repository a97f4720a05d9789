/*
 * Base for log sinks: log drops a record unless the logger is enabled and passes the level check,
 * then hands it to the subclass's write.
 */
package com.tencent.base.log;

import com.tencent.base.util.LogUtil;

public abstract class BaseLogger {
    private volatile boolean enabled;
    LogFormatter formatter;
    public volatile int level;

    public BaseLogger(LogFormatter formatter) {
        // 63 sets all six priority bits 1, 2, 4, 8, 16 and 32 used by LogFacade and LogFormatter.
        this.level = 63;
        this.enabled = true;
        this.formatter = formatter;
    }

    public BaseLogger() {
        this(new LogFormatter());
    }

    public final void log(int level, Thread thread, long time, String tag, String msg, Throwable tr) {
        if (this.enabled && LogUtil.LevelChecker.isLoggable(this.level, level)) {
            // An OutOfMemoryError thrown by write is swallowed, so a log call never propagates it
            // to the caller.
            try {
                write(level, thread, time, tag, msg, tr);
            } catch (OutOfMemoryError e) {
            }
        }
    }

    protected abstract void write(int level, Thread thread, long time, String tag, String msg, Throwable tr);
}
