package com.here.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A sent picture that shows its upload progress: the part not yet sent is dimmed and the
 * percentage is written over it, until it reaches 100.
 */
public class ProcessImageView extends SimpleDraweeView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 100;

    public ProcessImageView(Context context) {
        super(context);
    }

    public ProcessImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress >= 100) return;
        paint.setColor(0x99000000);
        canvas.drawRect(0, getHeight() * progress / 100f, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 6f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f, paint);
    }
}
