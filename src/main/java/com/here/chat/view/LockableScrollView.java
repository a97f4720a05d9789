/*
 * ScrollView whose scrolling is switched on and off by a flag that starts locked. While it is
 * locked, the view neither intercepts touches from its children nor claims a new gesture on
 * ACTION_DOWN.
 */
package com.here.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean scrollingEnabled = false;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(scrollingEnabled){
                return super.onTouchEvent(ev);}
                // Here scrollingEnabled is false, so this returns false: the down event is not
                // consumed and the view gets no further events from this gesture.
                return scrollingEnabled;
            default:
                return super.onTouchEvent(ev);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // The && short-circuits, so while scrolling is locked super.onInterceptTouchEvent is never
        // called and children keep every touch.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }


}
