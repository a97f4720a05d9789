package com.here.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Counts down to an expiry time (ms since the epoch) once a second as h:mm:ss, and calls the
 * time-out listener when it is reached.
 */
public class TimerTextView extends TextView {
    private long expireTime;
    private boolean running;
    private Runnable onTimeOutListener;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long left = expireTime - System.currentTimeMillis();
            if (left <= 0) {
                setText(format(0));
                running = false;
                if (onTimeOutListener != null) onTimeOutListener.run();
                return;
            }
            setText(format(left));
            postDelayed(this, 1000);
        }
    };

    public TimerTextView(Context context) {
        super(context);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static String format(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setOnTimeOutListener(Runnable listener) {
        this.onTimeOutListener = listener;
    }

    public void start() {
        removeCallbacks(tick);
        running = true;
        tick.run();
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    /** Stops the count and forgets the expiry time. */
    public void reset() {
        stop();
        expireTime = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }
}
