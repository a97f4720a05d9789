package com.tencent.wns.timer;

import java.io.Serializable;

/** A named time window, optionally for Wi-Fi only. */
public final class WnsTimer implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String id;
    public final long start;
    public final long end;
    public final boolean wifiOnly;

    public WnsTimer(String id, long start, long end, boolean wifiOnly) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.wifiOnly = wifiOnly;
    }
}
