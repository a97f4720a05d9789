// Stand-in for the HttpDNS SDK's resolver settings (com.tencent.msdk.dns, names as the app calls them), which
// can't be had: a = lookup timeout in ms, b = app context, c = set up already, d = resolved host cache.
package com.tencent.msdk.dns;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public final class b_2 {
    private static final b_2 INSTANCE = new b_2();
    public static ConcurrentHashMap<String, String> d = new ConcurrentHashMap<>();

    public int a = 1000;
    public Context b;
    public boolean c;

    public static b_2 a() {
        return INSTANCE;
    }
}
