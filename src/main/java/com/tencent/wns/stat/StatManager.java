package com.tencent.wns.stat;

import com.tencent.wns.report.ReportManager;

/** Flushes collected statistics once a session is up (needReport is set by the first login). */
public final class StatManager {
    private static final StatManager instance = new StatManager();
    public volatile boolean needReport;

    public static StatManager getInstance() {
        return instance;
    }

    public void flush() {
        if (needReport) ReportManager.getInstance().flush();
    }
}
