/*
 * A vertical touch strip that zooms the attached map. A press fades it in or cancels a pending
 * fade-out, dragging up zooms in and dragging down zooms out in proportion to the scaled distance,
 * and lifting schedules a fade-out after 200 ms. The animating flag is static, so all SlideBar
 * instances share it, and it refuses new presses until hideRunnable clears it. The map is dropped
 * on detach.
 */
package com.here.chat.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.here.chat.common.text.CipherKeys;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;

public class SlideBar extends View {

    @Nullable
    private TencentMap map;
    /**
     * Set by an accepted press and cleared only by hideRunnable. While it is set, ACTION_DOWN
     * returns false, so that gesture is not taken.
     */
    static volatile boolean animating = false;
    private float lastY = 0;

    public SlideBar(Context context) {
        super(context);
    }

    public SlideBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMap(@Nullable TencentMap map) {
        this.map = map;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (!animating) {
                    animating = true;
                    lastY = event.getY();

                    // At full alpha the bar is still shown, so only the pending hide is cancelled.
                    // Otherwise the bar fades from 0 to 1 over 250 ms.
                    boolean notanim = getAlpha() == 1;
                    if (notanim) {
                        removeCallbacks(hideRunnable);
                    } else {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(SlideBar.this, "alpha", 0, 1)
                                .setDuration(250);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.start();
                    }

                    return true;
                }

                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                // The hide is only scheduled when a press was accepted; the event is consumed
                // either way.
                if (animating) {
                    postDelayed(hideRunnable, 200);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (map != null) {
                    // Moves are ignored while no map is attached.
                    float delta = CipherKeys.getScaledDelta(Math.abs(y - lastY));

                    float magic_factor = 0.02f;

                    float x = 1.0f;

                    // Steps of delta 1 or less neither zoom nor move lastY, so small drags add up
                    // until they pass the threshold. For example, delta 50 gives zoomBy(50 * 0.02
                    // / 1) = 1.0, or -1.0 when dragging down.
                    if (delta > 1) {

                        // Dragging up zooms in, dragging down zooms out
                        if (lastY > y)
                            map.moveCamera(CameraUpdateFactory.zoomBy(delta * magic_factor / x));
                        else
                            map.moveCamera(CameraUpdateFactory.zoomBy(-delta * magic_factor / x));

                        // lastY only moves after a zoom step, so each step is measured from the
                        // previous step's position.
                        lastY = y;
                    }
                }

                return true;
            default:
                return false;
        }
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // animating is cleared before the fade starts, so a press during the fade-out is
            // accepted again.
            animating = false;
            ObjectAnimator animator = ObjectAnimator.ofFloat(SlideBar.this, "alpha", 1, 0)
                    .setDuration(250);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // After detach, move events find no map and do nothing, and the view no longer holds the
        // map.
        map = null;
        super.onDetachedFromWindow();
    }
}
