/*
 * Manages two overlay windows added through WindowManager: a content panel and a small circle that
 * stands for it when collapsed. The constructor measures both views and places them near the
 * bottom-right corner, and dragging the circle moves the panel with it by a fixed offset. expand
 * and collapse animate the panel scaling around the circle's centre. The expanding and collapsing
 * flags block re-entry until ShowEndListener or HideEndListener clear them, and HideEndListener
 * then fades the circle in. removeViews detaches whichever views are attached.
 */
package me.corer.permission.view.floating;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;

import me.corer.permission.util.ScreenUtils;

public class FloatingGuideWindow {
    private static final String TAG = FloatingGuideWindow.class.getSimpleName();

    private Context context;
    private int windowType;
    public WindowManager windowManager;
    public View contentView;
    public View circleView;
    /**
     * When true, both windows are non-focusable and the circle window is added. When false, only
     * the panel is added, and any key or touch on it removes it.
     */
    public boolean contentAbove;
    public boolean expanding;
    public boolean collapsing;
    private Point screenSize;
    public Point contentSize;
    public Point circleSize;
    /**
     * Circle position minus panel position, fixed at construction; the drag callback uses it to
     * keep the panel aligned with the circle.
     */
    private Point contentOffset = new Point();
    public WindowManager.LayoutParams contentParams;
    public WindowManager.LayoutParams circleParams;

    public FloatingGuideWindow(Context context, View contentView, View circleView, int windowType, boolean contentAbove) {
        this.context = context;
        this.contentView = contentView;
        this.circleView = circleView;
        this.windowType = windowType;
        this.contentAbove = contentAbove;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //初始化屏幕大小
        screenSize = new Point();
        // Only the right and bottom of the returned rect are used, as the screen width and height.
        Rect rect = ScreenUtils.getScreenSize(context);
        screenSize.x = rect.right;
        screenSize.y = rect.bottom;

        // The views are measured unconstrained before they are attached, giving their natural
        // sizes for both placement and the animation pivots.
        contentSize = measureView(contentView);
        circleSize = measureView(circleView);

        int flags = 0;
        if (this.contentAbove) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        contentParams = createLayoutParams(this.windowType, flags);
        // Both windows sit 15 dp from the right and 60 dp above the bottom, so their bottom-right
        // corners coincide. For example, a 1080 px screen, a 300 px panel and 15 dp = 45 px give x
        // = 735.
        contentParams.x = screenSize.x - contentSize.x - ScreenUtils.dp2px(context, 15);
        contentParams.y = screenSize.y - contentSize.y - ScreenUtils.dp2px(context, 60);

        flags = 0;
        if (this.contentAbove) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        circleParams = createLayoutParams(this.windowType, flags);
        circleParams.x = screenSize.x - circleSize.x - ScreenUtils.dp2px(context, 15);
        circleParams.y = screenSize.y - circleSize.y - ScreenUtils.dp2px(context, 60);

        // The offset equals panel size minus circle size in each axis, for example 300 - 60 = 240.
        contentOffset.x = circleParams.x - contentParams.x;
        contentOffset.y = circleParams.y - contentParams.y;

        circleView.setOnTouchListener(new DragTouchListener(this.context, circleView, windowManager,
                circleParams, new DragTouchListener.DragCallback() {
            @Override
            public void onPositionChanged(int x, int y) {
                // Clamping at 0 keeps the panel from passing the left or top edge; the circle
                // itself is not clamped.
                contentParams.x = Math.max(x - contentOffset.x, 0);
                contentParams.y = Math.max(y - contentOffset.y, 0);

                windowManager.updateViewLayout(FloatingGuideWindow.this.contentView, contentParams);

                Log.i(TAG, " mContentParam.x=" + contentParams.x);
                Log.i(TAG, " mContentParam.y=" + contentParams.y);
            }
        }));
    }

    public void show() {
        // The circle starts hidden, so the panel is what appears first. The getParent checks keep
        // a repeated call from adding a view twice.
        circleView.setVisibility(View.GONE);

        if (this.contentAbove) {
            if (circleView != null && circleView.getParent() == null) {
                windowManager.addView(circleView, circleParams);
            }
        }
        if (contentView != null && contentView.getParent() == null) {
            // Without contentAbove, the panel takes focus in touch mode so it receives key events,
            // and any key or touch removes the windows.
            if (!contentAbove) {
                //用于点击其它位置隐藏
                contentView.setFocusableInTouchMode(true);
                contentView.setOnKeyListener(new KeyDismissListener(this));
                contentView.setOnTouchListener(new TouchDismissListener(this));
            }
            windowManager.addView(contentView, contentParams);
        }
    }

    public void expand() {
        if (expanding) {
            return;
        }
        expanding = true;

        int[] location = new int[2];
        int[] anchor = new int[2];
        contentView.getLocationOnScreen(location);
        circleView.getLocationOnScreen(anchor);

        // The pivot is the circle centre relative to the panel's window position, as a fraction of
        // panel size. For example, a circle at x 975 with width 60 and a panel at x 735 with width
        // 300 give (975 - 735 + 30) / 300 = 0.9, which becomes 270 px.
        float pivotX = (float) ((anchor[0] - contentParams.x + circleSize.x / 2)) / contentSize.x;
        float pivotY = (float) ((anchor[1] - contentParams.y + circleSize.y / 2)) / contentSize.y;

        // The panel is made visible before animating because HideEndListener left it GONE. It then
        // grows from the alpha and scale the collapse left it at.
        contentView.setVisibility(View.VISIBLE);
        contentView.setPivotX(pivotX * contentSize.x);
        contentView.setPivotY(pivotY * contentSize.y);

        contentView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new OvershootInterpolator(1.5f))
                .setDuration(400)
                .setListener(new ShowEndListener(this))
                .start();

        // The circle is hidden while the panel expands.
        circleView.setVisibility(View.GONE);
    }

    /**
     * The pivot comes from the panel's on-screen location. The panel shrinks to 10% while fading
     * toward the circle centre, and HideEndListener swaps the visibility afterwards.
     */
    public void collapse() {
        if (collapsing) {
            return;
        }
        collapsing = true;

        int[] location = new int[2];
        int[] anchor = new int[2];
        contentView.getLocationOnScreen(location);
        circleView.getLocationOnScreen(anchor);

        float pivotX = (float) ((anchor[0] - location[0] + circleSize.x / 2)) / contentSize.x;
        float pivotY = (float) ((anchor[1] - location[1] + circleSize.y / 2)) / contentSize.y;

        contentView.setPivotX(pivotX * contentSize.x);
        contentView.setPivotY(pivotY * contentSize.y);

        contentView.animate()
                .alpha(0f)
                .scaleX(0.1f)
                .scaleY(0.1f)
                .setInterpolator(new AnticipateInterpolator(1.0f))
                .setDuration(500)
                .setListener(new HideEndListener(this))
                .start();
    }

    /**
     * The getParent checks mean only attached views are removed, so a repeated call does nothing.
     */
    public final void removeViews() {
        if (contentView != null && contentView.getParent() != null) {
            windowManager.removeView(contentView);
        }

        if (circleView != null && circleView.getParent() != null) {
            windowManager.removeView(circleView);
        }
    }

    /**
     * UNSPECIFIED with size 0 lets the view take its wrap-content size with no parent limit.
     */
    private static Point measureView(View view) {
        Point viewSize = new Point();
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        viewSize.x = view.getMeasuredWidth();
        viewSize.y = view.getMeasuredHeight();
        Log.i(TAG, "view width-->" + viewSize.x);
        Log.i(TAG, "view height-->" + viewSize.y);
        return viewSize;
    }

    /**
     * LEFT|TOP gravity makes x and y absolute offsets from the top-left, which the placement and
     * drag code rely on. TRANSLUCENT keeps transparent areas see-through.
     */
    private static WindowManager.LayoutParams createLayoutParams(int type, int flags) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.flags = flags;
        layoutParams.type = type;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        return layoutParams;
    }
}
