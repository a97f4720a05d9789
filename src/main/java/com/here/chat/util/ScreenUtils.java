/*
 * Scales a size from a 750-pixel-wide design to the display width, e.g. 100 on a 1080-wide screen
 * gives 144.
 */
package com.here.chat.util;

import android.app.Activity;

public final class ScreenUtils {

    public static int scaleByScreenWidth(final Activity activity, final int size) {
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        final int baseWidth = 750;
        return size * screenWidth / baseWidth;
    }
}
