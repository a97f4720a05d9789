/*
 * Drags an overlay window with the finger. On ACTION_DOWN it records the touch point inside the
 * view, and movement beyond the system touch slop counts as a drag. During a drag it moves the
 * window so that point stays under the finger and reports each new position to the optional
 * callback. It returns true only while dragging, so taps below the slop reach the view's click
 * listener. The UP after a drag is consumed too, because dragging is only reset on the next
 * ACTION_DOWN, so a drag never ends in a click.
 */
package me.corer.permission.view.floating;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public final class DragTouchListener implements View.OnTouchListener {

    private int touchSlop;

    private float downX;

    private float downY;

    private boolean dragging;

    private WindowManager.LayoutParams layoutParams;

    private WindowManager windowManager;

    private View view;

    public interface DragCallback {
        void onPositionChanged(int x, int y);
    }

    private DragCallback callback;

    public DragTouchListener(Context context, View view, WindowManager windowManager,
                             WindowManager.LayoutParams layoutParams, DragCallback callback) {
        this.view = view;
        this.windowManager = windowManager;
        this.layoutParams = layoutParams;
        this.callback = callback;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                int moveX = (int) Math.abs(event.getX() - downX);
                int moveY = (int) Math.abs(event.getY() - downY);

                // Once the slop is passed, the drag continues even if the finger returns near its
                // starting point.
                if (dragging || moveX > touchSlop || moveY > touchSlop) {
                    dragging = true;
                    // Raw screen coordinates minus the offset inside the view give the window's
                    // top-left corner. For example, touching 20 px into the view at raw x 500 puts
                    // the window at x 480. This relies on the LEFT|TOP gravity set by
                    // FloatingGuideWindow.
                    layoutParams.x = (int) event.getRawX() - (int) downX;
                    layoutParams.y = (int) event.getRawY() - (int) downY;

                    windowManager.updateViewLayout(view, layoutParams);

                    if (callback != null) {
                        callback.onPositionChanged(layoutParams.x, layoutParams.y);
                    }
                } else {
                    dragging = false;
                }
                break;

            default:
                break;
        }
        return dragging;
    }
}
