/*
 * Finishes the collapse animation of a FloatingGuideWindow. It clears the collapsing flag so
 * collapse can run again, hides the panel, and fades the circle in from fully transparent over 500
 * ms. Alpha is set to 0 before the circle is made visible so it does not flash at full opacity.
 */
package me.corer.permission.view.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class HideEndListener extends AnimatorListenerAdapter {
    final FloatingGuideWindow window;

    public HideEndListener(FloatingGuideWindow window) {
        this.window = window;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        window.collapsing = false;
        window.contentView.setVisibility(View.GONE);

        window.circleView.setAlpha(0.0f);
        window.circleView.setVisibility(View.VISIBLE);

        window.circleView.animate()
                .alpha(1f)
                .setDuration(500)
                .setInterpolator(new DecelerateInterpolator())
                .start();

    }
}
