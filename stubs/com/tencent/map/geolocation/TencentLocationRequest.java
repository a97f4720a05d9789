// Stand-in for the vendor location SDK's TencentLocationRequest (what and how often to locate).
package com.tencent.map.geolocation;

public final class TencentLocationRequest {
    /** Request levels: 0 position only, 1 with an address (nation to street). Higher levels also get the address. */
    public static final int REQUEST_LEVEL_GEO = 0, REQUEST_LEVEL_NAME = 1;

    private boolean allowCache = true, allowDirection, allowGPS = true;
    private int requestLevel;
    private long interval = 10000;

    private TencentLocationRequest() {}

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setAllowCache(boolean allow) { allowCache = allow; return this; }
    public boolean isAllowCache() { return allowCache; }
    public TencentLocationRequest setAllowDirection(boolean allow) { allowDirection = allow; return this; }
    public boolean isAllowDirection() { return allowDirection; }
    public TencentLocationRequest setAllowGPS(boolean allow) { allowGPS = allow; return this; }
    public boolean isAllowGPS() { return allowGPS; }
    public TencentLocationRequest setRequestLevel(int level) { requestLevel = level; return this; }
    public int getRequestLevel() { return requestLevel; }
    public TencentLocationRequest setInterval(long intervalMs) { interval = intervalMs; return this; }
    public long getInterval() { return interval; }
}
