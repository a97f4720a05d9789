// Stand-in for AutoLayout (com.zhy:autolayout): the sizes a view was given in design px (layout size, margins,
// paddings, text size) and how to apply them to the view at the current screen's scale.
package com.zhy.autolayout;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.autolayout.utils.AutoUtils;

public class AutoLayoutInfo {
    /** Design px values, -1 where the layout gave none in px. Order: left, top, right, bottom. */
    public int width = -1;
    public int height = -1;
    public int textSize = -1;
    public final int[] padding = {-1, -1, -1, -1};
    public final int[] margin = {-1, -1, -1, -1};

    public boolean isEmpty() {
        if (width >= 0 || height >= 0 || textSize >= 0) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (padding[i] >= 0 || margin[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    /** Sets the view's layout size, margins, paddings and text size from the design values, scaled. */
    public void fillAttrs(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (width >= 0) lp.width = AutoUtils.getPercentWidthSize(width);
            if (height >= 0) lp.height = AutoUtils.getPercentHeightSize(height);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                if (margin[0] >= 0) mlp.leftMargin = AutoUtils.getPercentWidthSize(margin[0]);
                if (margin[1] >= 0) mlp.topMargin = AutoUtils.getPercentHeightSize(margin[1]);
                if (margin[2] >= 0) mlp.rightMargin = AutoUtils.getPercentWidthSize(margin[2]);
                if (margin[3] >= 0) mlp.bottomMargin = AutoUtils.getPercentHeightSize(margin[3]);
            }
        }
        view.setPadding(
                padding[0] >= 0 ? AutoUtils.getPercentWidthSize(padding[0]) : view.getPaddingLeft(),
                padding[1] >= 0 ? AutoUtils.getPercentHeightSize(padding[1]) : view.getPaddingTop(),
                padding[2] >= 0 ? AutoUtils.getPercentWidthSize(padding[2]) : view.getPaddingRight(),
                padding[3] >= 0 ? AutoUtils.getPercentHeightSize(padding[3]) : view.getPaddingBottom());
        if (textSize >= 0 && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, AutoUtils.getPercentWidthSize(textSize));
        }
    }
}
