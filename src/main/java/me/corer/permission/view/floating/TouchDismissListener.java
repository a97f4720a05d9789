/*
 * Removes the floating window's views on the first touch event of any kind, and returns false so
 * the touch is not consumed.
 */
package me.corer.permission.view.floating;

import android.view.MotionEvent;
import android.view.View;

public final class TouchDismissListener implements View.OnTouchListener {
    final FloatingGuideWindow window;

    public TouchDismissListener(FloatingGuideWindow window) {
        this.window = window;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        window.removeViews();
        return false;
    }
}
