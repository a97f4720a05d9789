package com.tencent.base.log;

import android.util.Log;

/** Writes log lines to logcat. */
public final class LogcatTracer extends BaseLogger {
    @Override
    protected void write(int level, Thread thread, long time, String tag, String msg, Throwable tr) {
        int priority = level <= 1 ? Log.VERBOSE : level <= 2 ? Log.DEBUG : level <= 4 ? Log.INFO : level <= 8 ? Log.WARN : Log.ERROR;
        Log.println(priority, tag, tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr));
    }
}
