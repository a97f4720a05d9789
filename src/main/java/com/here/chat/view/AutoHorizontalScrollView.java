/*
 * Horizontal scroll container that applies AutoLayout attributes to its children. Its LayoutParams
 * read AutoLayoutInfo from each child's XML attributes, and before every measure pass the helper
 * adjusts the children using that info. The scroll behavior itself is left to
 * HorizontalScrollView.
 */
package com.here.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.zhy.autolayout.AutoLayoutInfo;
import com.zhy.autolayout.utils.AutoLayoutHelper;

public class AutoHorizontalScrollView extends HorizontalScrollView {

    private final AutoLayoutHelper autoLayoutHelper = new AutoLayoutHelper(this);

    public AutoHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Skipped in the layout editor preview. Otherwise it runs before super.onMeasure so the
        // adjusted child params are the ones that get measured.
        if (!isInEditMode()) {
            autoLayoutHelper.adjustChildren();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Without this override, XML children would get plain params that carry no AutoLayoutInfo.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Carries the AutoLayoutInfo read from XML attributes; getAutoLayoutInfo() hands it to the helper through the
     * AutoLayoutHelper.AutoLayoutParams interface.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams implements AutoLayoutHelper.AutoLayoutParams {

        private AutoLayoutInfo autoLayoutInfo;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Done once at inflation; the same info is returned on every later measure.
            autoLayoutInfo = AutoLayoutHelper.getAutoLayoutInfo(c, attrs);
        }


        @Override
        public final AutoLayoutInfo getAutoLayoutInfo() {
            return autoLayoutInfo;
        }

    }
}
