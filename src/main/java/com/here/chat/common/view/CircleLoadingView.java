package com.here.chat.common.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Image view that spins its image while loading. Once stopped, startLoading does nothing until
 * start() (or a subclass clearing {@link #stopped}) allows it again.
 */
public class CircleLoadingView extends AppCompatImageView {

    protected boolean stopped = false;
    private RotateAnimation rotation;

    public CircleLoadingView(Context context) {
        this(context, null);
    }

    public CircleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        stopped = false;
        startLoading();
    }

    public void stop() {
        stopLoading();
    }

    public void startLoading() {
        if (stopped) {
            return;
        }
        if (rotation == null) {
            rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(1000);
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());
        }
        startAnimation(rotation);
    }

    public void stopLoading() {
        stopped = true;
        clearAnimation();
    }
}
