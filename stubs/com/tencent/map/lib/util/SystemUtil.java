// Stand-in for the vendor map library's SystemUtil.
package com.tencent.map.lib.util;

import android.content.Context;

public final class SystemUtil {
    private SystemUtil() {}

    /** The screen's density factor (1 for mdpi, 2 for xhdpi ...). */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
