/*
 * Plays short vibration patterns once through the system Vibrator service.
 */
package com.here.chat.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 振动器工具类
 */
public final class VibrationUtil {
    private static void vibrate2(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once. The entries alternate wait and buzz in
        // milliseconds, so the long pattern waits 0, buzzes 100, pauses 150 and buzzes 300.
        vibrator.vibrate(pattern, -1);
    }

    public static void vibrateLong(Context context) {
        long[] pattern = {0, 100, 150, 300};
        vibrate2(context, pattern);
    }

    public static void vibrateShort(Context context) {
        long[] pattern = {0, 50};
        vibrate2(context, pattern);
    }
}
