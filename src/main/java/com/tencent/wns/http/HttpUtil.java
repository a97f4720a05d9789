package com.tencent.wns.http;

import java.net.MalformedURLException;
import java.net.URL;

public final class HttpUtil {
    /** A URL whose connections go through WNS (WnsStreamHandler). */
    public static URL toUrl(String url) throws MalformedURLException {
        return new URL(null, url, WnsStreamHandler.getInstance());
    }
}
