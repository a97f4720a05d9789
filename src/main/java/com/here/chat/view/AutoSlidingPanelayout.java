/*
 * Sliding pane layout that applies AutoLayout attributes to its children and can block drag
 * gestures. XML children get LayoutParams carrying AutoLayoutInfo, which the helper applies before
 * each measure pass. While prohibitSideslip is set, the intercept and touch handlers refuse
 * ACTION_MOVE events, so the pane cannot be swiped open or shut. All other events still reach
 * SlidingPaneLayout.
 */
package com.here.chat.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zhy.autolayout.AutoLayoutInfo;
import com.zhy.autolayout.utils.AutoLayoutHelper;

public class AutoSlidingPanelayout extends SlidingPaneLayout {

    private final AutoLayoutHelper autoLayoutHelper = new AutoLayoutHelper(this);
    /**
     * Starts false, so sliding works until setProhibitSideslip(true) is called. The handlers read
     * it on every move event, so a change applies to the very next move.
     */
    private boolean prohibitSideslip = false;

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Returns this class's LayoutParams so attributes in XML children are read into AutoLayoutInfo.
        return new LayoutParams(getContext(), attrs);
    }

    public AutoSlidingPanelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSlidingPanelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before super.onMeasure so the pane sizes are taken from the adjusted params. It is
        // skipped in edit-mode previews.
        if (!isInEditMode()) {
            autoLayoutHelper.adjustChildren();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public boolean getProhibitSideslip() {
        return prohibitSideslip;
    }

    public void setProhibitSideslip(boolean prohibitSideslip) {
        this.prohibitSideslip = prohibitSideslip;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The move case has no break: when sliding is allowed it falls into default and
        // SlidingPaneLayout decides as usual.
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_MOVE:
                // Returning false here means a horizontal drag is never intercepted from the child
                // views while sliding is prohibited.
                if (prohibitSideslip)
                    return false;
            default:
                return super.onInterceptTouchEvent(ev);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_MOVE:
                // Returning false means the move is not consumed, so the pane does not track the
                // finger.
                if (prohibitSideslip)
                    return false;
            default:
                return super.onTouchEvent(ev);

        }

    }

    public static class LayoutParams extends SlidingPaneLayout.LayoutParams implements AutoLayoutHelper.AutoLayoutParams {

        private AutoLayoutInfo autoLayoutInfo;

        /**
         * This constructor leaves autoLayoutInfo null, so getAutoLayoutInfo() returns null for params made this
         * way.
         */
        public LayoutParams(){
            super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * This is the constructor generateLayoutParams uses, so every XML child has its
         * AutoLayoutInfo filled in.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            autoLayoutInfo = AutoLayoutHelper.getAutoLayoutInfo(c, attrs);
        }


        @Override
        public final AutoLayoutInfo getAutoLayoutInfo() {
            return autoLayoutInfo;
        }

    }
}
