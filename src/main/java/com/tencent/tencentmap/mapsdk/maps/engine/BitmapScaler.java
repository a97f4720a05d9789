package com.tencent.tencentmap.mapsdk.maps.engine;

import android.graphics.Bitmap;

/** Scales icons to the screen density. */
public final class BitmapScaler {
    private BitmapScaler() {}

    public static Bitmap scale(Bitmap bitmap, float factor) {
        if (bitmap == null || factor == 1f || factor <= 0f) return bitmap;
        int w = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int h = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
