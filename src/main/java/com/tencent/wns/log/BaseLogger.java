package com.tencent.wns.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.base.AppContext;
import com.tencent.base.log.FileTracer;
import com.tencent.base.log.LogFacade;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the WNS loggers: each line goes to logcat and to the active logger's file tracer. The
 * level mask comes from the "wns_log" preferences (key "level", all levels by default).
 */
public abstract class BaseLogger implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected static volatile BaseLogger activeLogger;
    protected static volatile BaseLogger baseInstance;

    protected final Context context = AppContext.getContext();
    protected final File logConfig = context == null ? null : new File(context.getFilesDir(), "log");
    protected FileTracer tracer;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (tracer == null) return;
        if (prefs == null && context != null) {
            prefs = context.getSharedPreferences("wns_log", Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        tracer.level = prefs == null ? 63 : prefs.getInt("level", 63);
    }

    public static void log(int level, String tag, String msg, Throwable tr) {
        switch (level) {
            case 1: LogFacade.verbose(tag, msg); break;
            case 2: LogFacade.debug(tag, msg, tr); break;
            case 4: LogFacade.info(tag, msg); break;
            case 8: LogFacade.warn(tag, msg); break;
            default: LogFacade.error(tag, msg, tr); break;
        }
        BaseLogger logger = activeLogger != null ? activeLogger : baseInstance;
        if (logger != null && logger.tracer != null) {
            logger.tracer.log(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, tr);
        }
    }

    /** The log file that holds the span ending at the given time (there is one file). */
    public static File getLogFile(long end, long span) {
        BaseLogger logger = activeLogger != null ? activeLogger : baseInstance;
        return logger == null || logger.tracer == null ? null : logger.tracer.getFile();
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }
}
