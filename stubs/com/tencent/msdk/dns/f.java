// Stand-in for the HttpDNS SDK's log (com.tencent.msdk.dns, names as the app calls them): a = debug output on.
package com.tencent.msdk.dns;

import android.util.Log;

public final class f {
    public static boolean a;

    private f() {
    }

    public static void b(String message) {
        if (a) {
            Log.d("MSDKDNS", message);
        } else {
            Log.w("MSDKDNS", message);
        }
    }
}
