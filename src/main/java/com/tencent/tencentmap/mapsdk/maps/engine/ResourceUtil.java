package com.tencent.tencentmap.mapsdk.maps.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Resource helpers for the tile layer. */
public final class ResourceUtil {
    /** Bitmaps preloaded from assets, by image name. */
    public static final Map<String, Bitmap> assetBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    private ResourceUtil() {}

    /** Query suffix that tells the server which screen asked. */
    public static String getUrlSuffix(String contextName) {
        return "&from=" + contextName;
    }

    public static Bitmap loadBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
