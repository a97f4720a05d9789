/*
 * A RelativeLayout that can take every touch event from its children. While interceptAllEvent is
 * true, onInterceptTouchEvent returns true, so gestures go to this layout's own onTouchEvent.
 * While it is false, RelativeLayout makes its normal decision.
 */
package com.here.chat.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptRelativeLayout extends RelativeLayout {

    private static final String TAG = InterceptRelativeLayout.class.getSimpleName();
    private boolean interceptAllEvent = false;

    public InterceptRelativeLayout(Context context) {
        super(context);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInterceptAllEvent(
            @SuppressWarnings("ParameterHidesMemberVariable") boolean interceptAllEvent) {
        this.interceptAllEvent = interceptAllEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit means the superclass is not consulted at all while interception is on.
        boolean intercept = interceptAllEvent || super.onInterceptTouchEvent(ev);
        return intercept;
    }

}
