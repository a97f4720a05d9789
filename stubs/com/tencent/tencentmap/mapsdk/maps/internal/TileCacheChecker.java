// Stand-in for the vendor map SDK's tile cache checker: remembers which tile URLs were already fetched.
package com.tencent.tencentmap.mapsdk.maps.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class TileCacheChecker {
    private final Set<String> fetched = Collections.synchronizedSet(new HashSet<String>());

    public boolean shouldFetch(String url) {
        return url != null && !fetched.contains(url);
    }

    public void markFetched(String url) {
        fetched.add(url);
    }
}
