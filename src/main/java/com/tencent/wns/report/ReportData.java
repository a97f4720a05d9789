package com.tencent.wns.report;

import java.util.HashMap;

/** One report: 9 uin/delay, 10 command, 11 code, 12 time cost, 15 ip, 16 port, 17 detail. */
public final class ReportData {
    final HashMap<Integer, Object> values = new HashMap<Integer, Object>();

    public void put(int key, Object value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
