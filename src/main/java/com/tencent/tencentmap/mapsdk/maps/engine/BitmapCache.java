package com.tencent.tencentmap.mapsdk.maps.engine;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Images already decoded for the engine, by name. */
public final class BitmapCache {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(64);

    private BitmapCache() {}

    public static Bitmap get(String name) {
        return name == null ? null : CACHE.get(name);
    }
}
