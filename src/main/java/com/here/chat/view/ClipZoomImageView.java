package com.here.chat.view;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The zoomable picture under ClipImageLayout's crop circle: the picture covers the square between
 * the horizontal paddings, and the square is cropped from the view's drawing.
 */
public class ClipZoomImageView extends PinchImageView {
    /** Largest side of a clipped avatar. */
    private static final int MAX_CLIP_SIZE = 480;
    public int horizontalPadding;
    public int verticalPadding;

    public ClipZoomImageView(Context context) {
        super(context);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    protected int fitWidth() {
        return getWidth() - horizontalPadding * 2;
    }

    @Override
    protected int fitHeight() {
        return fitWidth();
    }

    @Override
    protected float fitScale(int dw, int dh) {
        return Math.max(fitWidth() * 1f / dw, fitHeight() * 1f / dh);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        verticalPadding = (h - (w - horizontalPadding * 2)) / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /** Scales a clipped square down to at most MAX_CLIP_SIZE a side. */
    public static Bitmap processClippedBitmap(Bitmap bitmap) {
        if (bitmap.getWidth() <= MAX_CLIP_SIZE) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, MAX_CLIP_SIZE, MAX_CLIP_SIZE * bitmap.getHeight() / bitmap.getWidth(), true);
    }
}
