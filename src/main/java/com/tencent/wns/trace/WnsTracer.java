package com.tencent.wns.trace;

import com.tencent.wns.client.logging.WnsClientLogger;

/** Trace lines of the client's HTTP-over-WNS path. */
public final class WnsTracer {
    public static void log(String tag, String msg) {
        WnsClientLogger.trace(tag, msg);
    }
}
