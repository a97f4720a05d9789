// Stand-in for AutoLayout (com.zhy:autolayout): reads the px sizes of a child's XML attributes as design px,
// and applies them, scaled, to the children of an auto layout before each measure.
package com.zhy.autolayout.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.autolayout.AutoLayoutInfo;
import com.zhy.autolayout.config.AutoLayoutConifg;

public class AutoLayoutHelper {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final ViewGroup mHost;

    public interface AutoLayoutParams {
        AutoLayoutInfo getAutoLayoutInfo();
    }

    public AutoLayoutHelper(ViewGroup host) {
        mHost = host;
        if (!AutoLayoutConifg.getInstance().isInitialized()) {
            AutoLayoutConifg.getInstance().init(host.getContext());
        }
    }

    public void adjustChildren() {
        for (int i = 0, n = mHost.getChildCount(); i < n; i++) {
            View child = mHost.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof AutoLayoutParams) {
                AutoLayoutInfo info = ((AutoLayoutParams) params).getAutoLayoutInfo();
                if (info != null) {
                    info.fillAttrs(child);
                }
            }
        }
    }

    /** The design sizes among the attributes, or null if none is given in px. */
    public static AutoLayoutInfo getAutoLayoutInfo(Context context, AttributeSet attrs) {
        AutoLayoutInfo info = new AutoLayoutInfo();
        if (attrs == null) {
            return null;
        }
        Resources res = context.getResources();
        info.width = px(res, attrs, "layout_width");
        info.height = px(res, attrs, "layout_height");
        info.textSize = px(res, attrs, "textSize");
        int padding = px(res, attrs, "padding");
        int margin = px(res, attrs, "layout_margin");
        String[] sides = {"Left", "Top", "Right", "Bottom"};
        for (int i = 0; i < 4; i++) {
            int p = px(res, attrs, "padding" + sides[i]);
            info.padding[i] = p >= 0 ? p : padding;
            int m = px(res, attrs, "layout_margin" + sides[i]);
            info.margin[i] = m >= 0 ? m : margin;
        }
        return info.isEmpty() ? null : info;
    }

    /** The attribute's value if it is given in px (directly or through a dimen resource), else -1. */
    private static int px(Resources res, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID, name, 0);
        if (resId != 0) {
            TypedValue value = new TypedValue();
            try {
                res.getValue(resId, value, true);
            } catch (Resources.NotFoundException e) {
                return -1;
            }
            if (value.type == TypedValue.TYPE_DIMENSION
                    && (value.data & TypedValue.COMPLEX_UNIT_MASK) == TypedValue.COMPLEX_UNIT_PX) {
                return (int) TypedValue.complexToFloat(value.data);
            }
            return -1;
        }
        String raw = attrs.getAttributeValue(ANDROID, name);
        if (raw == null || !raw.endsWith("px")) {
            return -1;
        }
        try {
            return (int) Float.parseFloat(raw.substring(0, raw.length() - 2));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
