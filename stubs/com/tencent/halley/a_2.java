// Stand-in for the Halley download SDK's entry point (com.tencent.halley, names as the app calls them), which
// can't be had: a(context, appKey, channel, userId) sets it up, a(wifiOnly) limits downloads to Wi-Fi, a()
// hands out the one downloader.
package com.tencent.halley;

import android.content.Context;

public final class a_2 {
    private static volatile com.tencent.halley.downloader.a_2 downloader;

    private a_2() {
    }

    public static synchronized void a(Context context, String appKey, String channel, String userId) {
        if (downloader == null) {
            downloader = new com.tencent.halley.downloader.a_2(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    public static void a(boolean wifiOnly) {
        com.tencent.halley.downloader.a_2.wifiOnly = wifiOnly;
    }

    public static com.tencent.halley.downloader.a_2 a() {
        return downloader;
    }
}
