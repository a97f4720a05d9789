// Stand-in for AutoLayout (com.zhy:autolayout): scales design px to this screen (width by width, height by
// height) and applies that to a view's own layout size, margins, paddings and text size.
package com.zhy.autolayout.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class AutoUtils {
    /** attrs flags of auto(View, int, int). */
    public static final int WIDTH = 1, HEIGHT = 2, TEXTSIZE = 4, PADDING = 8, MARGIN = 16;
    /** base of auto(View, int, int): scale every attribute by the width, by the height, or each by its own axis. */
    public static final int BASE_WIDTH = 1, BASE_HEIGHT = 2, BASE_DEFAULT = 3;

    /** Views already scaled once: scaling again would scale the scaled sizes. */
    private static final Map<View, Boolean> SCALED = Collections.synchronizedMap(new WeakHashMap<View, Boolean>());

    public static void auto(View view) {
        auto(view, WIDTH | HEIGHT | TEXTSIZE | PADDING | MARGIN, BASE_DEFAULT);
    }

    /** Treats the view's current sizes (those in attrs) as design px and scales them by base. */
    public static void auto(View view, int attrs, int base) {
        if (view == null || SCALED.put(view, Boolean.TRUE) != null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if ((attrs & WIDTH) != 0 && lp.width > 0) lp.width = size(lp.width, base, true);
            if ((attrs & HEIGHT) != 0 && lp.height > 0) lp.height = size(lp.height, base, false);
            if ((attrs & MARGIN) != 0 && lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.leftMargin = size(mlp.leftMargin, base, true);
                mlp.topMargin = size(mlp.topMargin, base, false);
                mlp.rightMargin = size(mlp.rightMargin, base, true);
                mlp.bottomMargin = size(mlp.bottomMargin, base, false);
            }
            view.setLayoutParams(lp);
        }
        if ((attrs & PADDING) != 0) {
            view.setPadding(size(view.getPaddingLeft(), base, true), size(view.getPaddingTop(), base, false),
                    size(view.getPaddingRight(), base, true), size(view.getPaddingBottom(), base, false));
        }
        if ((attrs & TEXTSIZE) != 0 && view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size((int) textView.getTextSize(), base, true));
        }
    }

    private static int size(int designPx, int base, boolean horizontal) {
        boolean byWidth = base == BASE_WIDTH || base != BASE_HEIGHT && horizontal;
        return byWidth ? getPercentWidthSize(designPx) : getPercentHeightSize(designPx);
    }

    /** The config, set up from the application first if no auto layout has done so yet. */
    private static AutoLayoutConifg config() {
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        if (!config.isInitialized()) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app != null) {
                    config.init(app);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return config;
    }

    public static int getPercentWidthSize(int val) {
        return (int) ((long) val * config().getScreenWidth() / config().getDesignWidth());
    }

    public static int getPercentHeightSize(int val) {
        return (int) ((long) val * config().getScreenHeight() / config().getDesignHeight());
    }

    /** Like getPercentWidthSize, rounded up. */
    public static int getPercentWidthSizeBigger(int val) {
        long res = (long) val * config().getScreenWidth();
        return (int) (res / config().getDesignWidth() + (res % config().getDesignWidth() == 0 ? 0 : 1));
    }

    /** Like getPercentHeightSize, rounded up. */
    public static int getPercentHeightSizeBigger(int val) {
        long res = (long) val * config().getScreenHeight();
        return (int) (res / config().getDesignHeight() + (res % config().getDesignHeight() == 0 ? 0 : 1));
    }
}
