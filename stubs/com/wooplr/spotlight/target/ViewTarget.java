// Stand-in for the app's form of the Spotlight library (com.wooplr.spotlight), which no registry serves: a
// view to highlight, with its place on the screen.
package com.wooplr.spotlight.target;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewTarget {
    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /** The view's bounds in screen coordinates. */
    public Rect getRect() {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The view's centre in screen coordinates. */
    public Point getPoint() {
        Rect rect = getRect();
        return new Point(rect.centerX(), rect.centerY());
    }
}
