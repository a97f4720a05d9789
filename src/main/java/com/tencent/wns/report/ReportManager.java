package com.tencent.wns.report;

import com.tencent.wns.data.Client;
import com.tencent.wns.log.WnsLogger;

import java.util.ArrayList;

/**
 * Collects connection and request reports. They are kept and written to the WNS log on flush
 * (there is no report server).
 */
public final class ReportManager {
    private static final ReportManager instance = new ReportManager();
    public volatile Client client;
    public volatile String clientIp;
    public volatile boolean enabled = true;
    public volatile int reportCode;
    private final ArrayList<ReportData> pending = new ArrayList<ReportData>();

    public static ReportManager getInstance() {
        return instance;
    }

    public ReportData createReportData() {
        return new ReportData();
    }

    public ReportData newReportData() {
        return createReportData();
    }

    public void report(ReportData data) {
        synchronized (pending) {
            pending.add(data);
            if (pending.size() < 50) return;
        }
        flush();
    }

    public void flush() {
        ArrayList<ReportData> out;
        synchronized (pending) {
            out = new ArrayList<ReportData>(pending);
            pending.clear();
        }
        if (!enabled) return;
        for (ReportData d : out) WnsLogger.info("Report", "ip=" + clientIp + " " + d);
    }
}
