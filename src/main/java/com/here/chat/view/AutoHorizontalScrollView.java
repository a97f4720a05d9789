package com.here.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.zhy.autolayout.c.a_2;

public class AutoHorizontalScrollView extends HorizontalScrollView {

    /**
     * The helper is bound to this view and is asked to adjust children on each measure pass.
     */
    private final a_2 autoLayoutHelper = new a_2(this);

    public AutoHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Skipped in the layout editor preview, where the helper is not run.
        if (!isInEditMode()) {
            autoLayoutHelper.a();
        }
        // The helper must run before super.onMeasure so the children are measured with whatever it
        // changed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Carries the a_2 info read from XML attributes; a() hands it to the helper through the
     * a_2.a_3 interface.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams implements a_2.a_3 {

        private com.zhy.autolayout.a_2 autoLayoutInfo;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            autoLayoutInfo = a_2.a(c, attrs);
        }


        @Override
        public final com.zhy.autolayout.a_2 a() {
            return autoLayoutInfo;
        }

    }
}
