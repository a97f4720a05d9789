// Stand-in for the HttpDNS SDK's config reader (com.tencent.msdk.dns, names as the app calls them): reads
// key=value lines from the asset file a (dnsconfig.ini); null where the file or the key is missing.
package com.tencent.msdk.dns;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class c_2 {
    public static String a = "dnsconfig.ini";

    private c_2() {
    }

    public static String a(Context context, String fileName, String key) {
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(fileName)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key);
        } catch (IOException e) {
            return null;
        }
    }
}
