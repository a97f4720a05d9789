/*
 * Crop layout that stacks a zoomable image view under a ClipImageBorderView, both filling the
 * layout. One horizontal padding value is kept in px and handed to both children, so the mask hole
 * and the zoom view are given the same inset.
 */
package com.here.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout {
	public ClipZoomImageView zoomImageView;

	private ClipImageBorderView borderView;

	/**
	 * Holds dp until the constructor converts it; after that it holds px.
	 */
	private int horizontalPadding = 35;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		zoomImageView = new ClipZoomImageView(context);
		borderView = new ClipImageBorderView(context);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// The order of addView sets the draw order: the border view is added second, so its mask
		// is drawn over the image.
		this.addView(zoomImageView, lp);
		this.addView(borderView, lp);

		// 计算padding的px
		horizontalPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, horizontalPadding, getResources()
						.getDisplayMetrics());
		// Both children receive the same px value. On a density-3 screen, 35 dp becomes 105 px.
		zoomImageView.setHorizontalPadding(horizontalPadding);
		borderView.setHorizontalPadding(horizontalPadding);
	}

	/**
	 * The argument is used as px as given, without the dp conversion the constructor applies.
	 */
	public void setHorizontalPadding(int mHorizontalPadding) {
		// Stores the value and passes it on to both children.
		this.horizontalPadding = mHorizontalPadding;
		zoomImageView.setHorizontalPadding(horizontalPadding);
		borderView.setHorizontalPadding(horizontalPadding);
	}

    /**
     * 本地bitmap
     */
	public void setBitmap(Bitmap bitmap) {
		// Goes straight to the zoom view; the border view is not involved.
		zoomImageView.setImageBitmap(bitmap);
	}
}
