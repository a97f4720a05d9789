/*
 * Mask overlay for image cropping: a dimmed layer with a transparent circular hole and a white
 * ring around the hole. It draws the mask into an offscreen bitmap, then copies that bitmap onto
 * the view's canvas. The hole radius is half the view width minus horizontalPadding, so the
 * padding must be set before the first draw.
 */
package com.here.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ClipImageBorderView extends View {
    /**
     * 边框的宽度 单位dp
     */
    private int borderWidth = 2;

    /**
     * maskPaint supplies the dim color; circlePaint and xorPaint are both opaque black and are
     * used as a pair to cut the hole; borderPaint draws the ring.
     */
    private Paint maskPaint, circlePaint, xorPaint,borderPaint;
    private Canvas canvas;
    private RectF rect;
    private Bitmap bitmap;
    private int horizontalPadding;

    public ClipImageBorderView(Context context) {
        this(context, null);
    }



    public ClipImageBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The dp value becomes px on the same field; on a density-3 screen, 2 becomes 6.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth,
                getResources().getDisplayMetrics());

        maskPaint = new Paint();
        maskPaint.setColor(Color.parseColor("#66000000"));
        circlePaint = new Paint();
        circlePaint.setStrokeWidth((getWidth() - 2 * horizontalPadding) / 2);
        circlePaint.setARGB(255, 0, 0, 0);
        xorPaint = new Paint();
        xorPaint.setStrokeWidth((getWidth() - 2 * horizontalPadding) / 2);
        xorPaint.setARGB(255, 0, 0, 0);
        xorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(borderWidth);

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            // Created lazily on the first draw, because the view size is only known then. It keeps
            // that first size afterwards.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(bitmap);
            rect = new RectF(0f, 0f, getWidth(), getHeight());
            this.canvas.drawRect(rect, maskPaint);
        }
        // An opaque circle is drawn, then the same circle again with XOR. In XOR, an opaque source
        // over an opaque destination gives alpha 1+1-2·1·1=0, which leaves the hole transparent.
        this.canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                getWidth() / 2 - horizontalPadding,
                circlePaint);
        this.canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                getWidth() / 2 - horizontalPadding,
                xorPaint);
        canvas.drawBitmap(bitmap, null, rect, new Paint());
        // The ring is drawn on the view canvas, not on the mask bitmap, so it sits above the mask
        // with the same centre and radius as the hole.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                getWidth() / 2 - horizontalPadding,
                borderPaint);

    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }
}
