// Stand-in for the app's form of the Spotlight library (com.wooplr.spotlight), which no registry serves: a
// full-screen guide overlay over the activity. It dims the screen with the mask colour, leaves the highlighted
// targets clear, draws a line from each target to its guide text, and can show an extra view at the bottom.
// It fades in (isAnimEnd once done); removeSpotlightView takes it away and tells OnRemoveSpotlightView.
package com.wooplr.spotlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wooplr.spotlight.shape.HighLight;

import java.util.ArrayList;
import java.util.List;

public class SpotlightView extends FrameLayout {
    public interface OnSpotlinghViewTouchEvent {
        boolean onTouchEvent(MotionEvent event);
    }

    public interface OnRemoveSpotlightView {
        void onRemoveAllView();
    }

    private final List<HighLight> highLights = new ArrayList<>();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dismissOnBackPress;
    private boolean animEnd;
    private OnSpotlinghViewTouchEvent touchListener;
    private OnRemoveSpotlightView removeListener;

    public SpotlightView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setFocusableInTouchMode(true);
        maskPaint.setColor(0xCC000000);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
    }

    public boolean isAnimEnd() {
        return animEnd;
    }

    public void setOnSpotlinghViewTouchEvent(OnSpotlinghViewTouchEvent listener) {
        touchListener = listener;
    }

    public void setOnRemoveSpotlightView(OnRemoveSpotlightView listener) {
        removeListener = listener;
    }

    public void removeSpotlightView() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (removeListener != null) {
            removeListener.onRemoveAllView();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchListener == null || touchListener.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (dismissOnBackPress && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                removeSpotlightView();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        for (HighLight light : highLights) {
            Rect r = light.getBounds();
            r.offset(-origin[0], -origin[1]);
            RectF area = new RectF(r);
            switch (light.getType()) {
                case CIRCLE:
                    canvas.drawCircle(area.centerX(), area.centerY(), light.getRadius(), clearPaint);
                    break;
                case ROUND_RECT:
                    canvas.drawRoundRect(area, light.getRoundCorner(), light.getRoundCorner(), clearPaint);
                    break;
                default:
                    canvas.drawRoundRect(area, area.height() / 2, area.height() / 2, clearPaint);
                    break;
            }
            if (!light.isOnlyHighLight() && light.getHeadText() != null) {
                float x = area.centerX();
                float from = light.isLineDown() ? area.bottom : area.top;
                float to = light.isLineDown() ? from + light.getLineHeight() : from - light.getLineHeight();
                canvas.drawLine(x, from, x, to, linePaint);
                float width = textPaint.measureText(light.getHeadText());
                float textX = light.getGravityRight() >= 0 ? x - light.getGravityRight() - width
                        : light.getGravityLeft() >= 0 ? x + light.getGravityLeft() : x - width / 2;
                float textY = light.isLineDown() ? to + textPaint.getTextSize() : to - textPaint.getTextSize() / 2;
                canvas.drawText(light.getHeadText(), Math.max(0, textX), textY, textPaint);
            }
        }
    }

    public static class Builder {
        private final Activity activity;
        private final SpotlightView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new SpotlightView(activity);
        }

        /** A view shown at the bottom of the overlay. */
        public Builder setExpandView(View expandView) {
            view.addView(expandView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            return this;
        }

        public Builder headingTvColor(int color) {
            view.textPaint.setColor(color);
            return this;
        }

        public Builder headingTvSize(int sizePx) {
            view.textPaint.setTextSize(sizePx);
            return this;
        }

        public Builder maskColor(int color) {
            view.maskPaint.setColor(color);
            return this;
        }

        public Builder highLight(List<HighLight> highLights) {
            view.highLights.addAll(highLights);
            return this;
        }

        public Builder lineAndArcColor(int color) {
            view.linePaint.setColor(color);
            return this;
        }

        public Builder lineStroke(int widthPx) {
            view.linePaint.setStrokeWidth(widthPx);
            return this;
        }

        public Builder dismissOnBackPress(boolean dismiss) {
            view.dismissOnBackPress = dismiss;
            return this;
        }

        public SpotlightView build() {
            return view;
        }

        /** Puts the overlay over the activity and fades it in. */
        public SpotlightView show() {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            if (view.getParent() == null) {
                decor.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            view.requestFocus();
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.animEnd = true;
                }
            });
            return view;
        }
    }
}
