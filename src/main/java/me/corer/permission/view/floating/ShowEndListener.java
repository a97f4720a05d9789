/*
 * Clears the expanding flag when the expand animation ends, so FloatingGuideWindow.expand can run
 * again.
 */
package me.corer.permission.view.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ShowEndListener extends AnimatorListenerAdapter {
    final FloatingGuideWindow window;

    public ShowEndListener(FloatingGuideWindow window) {
        this.window = window;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        window.expanding = false;
    }
}
