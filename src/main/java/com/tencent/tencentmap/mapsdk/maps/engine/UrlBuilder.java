package com.tencent.tencentmap.mapsdk.maps.engine;

/**
 * Map data server URLs. The host is the setting "tencentmap.engine.host" (a system property), which
 * points at this machine by default.
 */
public final class UrlBuilder {
    private UrlBuilder() {}

    public static String getHost() {
        return System.getProperty("tencentmap.engine.host", "127.0.0.1:8080");
    }

    public static String getPathPrefix() {
        return "/mvd_map";
    }

    public static String buildUrl(String path) {
        return "http://" + getHost() + path;
    }
}
