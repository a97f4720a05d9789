/*
 * Supplies the size limits for Fresco's decoded-bitmap memory cache, derived from the device's
 * per-app memory class and its Android version.
 */
package com.here.chat.util;

import android.app.ActivityManager;
import android.os.Build;

import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

final class MemoryCacheParamsSupplier implements Supplier<MemoryCacheParams> {

    private ActivityManager activityManager;

    public MemoryCacheParamsSupplier(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    /**
     * Caps the entry count at 56 on Lollipop and later and at 256 before that. The eviction queue
     * size, its entry count and the single-entry size are left unlimited.
     */
    @Override
    public final MemoryCacheParams get(){
        // Fewer cache entries on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            int BITMAP_POOL_BUCKETS_LENGTH = 28;

            return new MemoryCacheParams(
                computeMaxCacheSize(),
                BITMAP_POOL_BUCKETS_LENGTH * 2,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE);
        }
        else{
            return new MemoryCacheParams(
                computeMaxCacheSize(),
                256,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE);
        }
    }

    private int computeMaxCacheSize() {
        int MINIMU_MEMORY_CACHE_SIZE_BYTES = 32 * 1024 * 1024;
        int MAX_CACHE_SIZE_BYTES = Integer.MAX_VALUE;

        final int BITMAP_POOL_MAX_SIZE_IN_BYTES = 4 * 1024 * 1024;

        // Example: a memory class of 48 gives 50331648 bytes, which is under 64 MiB, so the result
        // is 6 MiB; 24 gives 4 MiB; 256 gives 268435456 / 4, i.e. 64 MiB.
        int maxMemPerApp = activityManager.getMemoryClass() * 1024 * 1024;

        int cacheSize = Math.min(MAX_CACHE_SIZE_BYTES, maxMemPerApp);

        if (cacheSize < MINIMU_MEMORY_CACHE_SIZE_BYTES) {
            return BITMAP_POOL_MAX_SIZE_IN_BYTES; // 4194304
        }
        else if (cacheSize < MINIMU_MEMORY_CACHE_SIZE_BYTES * 2) {
            return 3 * BITMAP_POOL_MAX_SIZE_IN_BYTES / 2;// 6291456
        }
        else {
            // Gingerbread and older get a flat 8 MiB instead of a quarter of the memory class.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                return BITMAP_POOL_MAX_SIZE_IN_BYTES * 2;// 8388608
            } else {
                return cacheSize / 4;
            }
        }
    }

}
