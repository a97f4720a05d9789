/*
 * Removes the floating window's views on any key event, up or down, and returns false so the event
 * still goes on to other handlers.
 */
package me.corer.permission.view.floating;

import android.view.KeyEvent;
import android.view.View;

public final class KeyDismissListener implements View.OnKeyListener {
    final FloatingGuideWindow window;

    public KeyDismissListener(FloatingGuideWindow window) {
        this.window = window;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        window.removeViews();
        return false;
    }
}
