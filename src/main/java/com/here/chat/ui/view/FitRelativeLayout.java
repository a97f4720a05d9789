/*
 * RelativeLayout that zeroes the top system-window inset on both inset paths, the older
 * fitSystemWindows(Rect) and dispatchApplyWindowInsets on API 20 and up, so any inset handling by
 * it or its children ignores the top edge. A flag can also make it intercept every touch event
 * before its children see it.
 */
package com.here.chat.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.daltavia.utils.DaltaviaLog;

public class FitRelativeLayout extends RelativeLayout {

    private static final String TAG = FitRelativeLayout.class.getSimpleName();
    /**
     * False by default, so touch interception follows RelativeLayout's normal behaviour until
     * setInterceptAllEvent(true) is called.
     */
    private boolean interceptAllEvent = false;

    public FitRelativeLayout(Context context) {
        super(context);
    }

    public FitRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInterceptAllEvent(boolean interceptAllEvent) {
        this.interceptAllEvent = interceptAllEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes each gesture away from the children and routes it to this layout's
        // own onTouchEvent.
        return interceptAllEvent ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        DaltaviaLog.debug(TAG, "fitSystemWindows");
        // The caller's Rect is changed in place before it is passed to super.
        insets.top = 0;  // Ignore the top system window inset
        return super.fitSystemWindows(insets);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        DaltaviaLog.debug(TAG, "dispatchApplyWindowInsets");
        // WindowInsets appeared in API 20, and replaceSystemWindowInsets returns a new object, so
        // the result must be reassigned.
        if (Build.VERSION.SDK_INT >= 20) {
            // Drop the top system window inset
            insets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return super.dispatchApplyWindowInsets(insets);
    }

}
