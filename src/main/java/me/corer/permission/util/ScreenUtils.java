/*
 * Converts dp to pixels and measures the full display size, choosing a method by API level and
 * falling back to display metrics when that fails.
 */
package me.corer.permission.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {
    private final static String TAG = ScreenUtils.class.getSimpleName();


    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (int) (0.5F + dp * (context.getResources().getDisplayMetrics()).density);
    }


    public static Rect getScreenSize(Context context) {
        Rect rect = new Rect();
        try {
            // "window" is the window service name, the value of Context.WINDOW_SERVICE.
            Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            int height;
            int width;
            // API 14 to 16 reads the raw size through reflection on hidden getters, 17 and up
            // calls getRealSize the same way, and older versions use getSize.
            if ((Build.VERSION.SDK_INT >= 14) && (Build.VERSION.SDK_INT < 17)) {
                height = ((Integer) Display.class.getMethod("getRawHeight").invoke(display)).intValue();
                width = ((Integer) Display.class.getMethod("getRawWidth").invoke(display)).intValue();
            } else if (Build.VERSION.SDK_INT >= 17) {
                Point point = new Point();
                Display.class.getMethod("getRealSize", new Class[] { Point.class }).invoke(display, point);
                height = point.y;
                width = point.x;
            } else {
                Point point = new Point();
                display.getSize(point);
                height = point.y;
                width = point.x;
            }
            rect.set(0, 0, width, height);

        } catch (Exception e) {
            // Any failure, including a missing method, falls back to display metrics; each of
            // those getters returns 0 if it throws.
            rect.set(0, 0, getScreenWidth(context), getScreenHeight(context));
        }
        return rect;
    }


    private static int getScreenWidth(Context context) {
        try {
            return context.getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) {

        }
        return 0;
    }


    private static int getScreenHeight(Context context) {
        try {
            return context.getResources().getDisplayMetrics().heightPixels;
        } catch (Exception e) {

        }
        return 0;
    }
}
