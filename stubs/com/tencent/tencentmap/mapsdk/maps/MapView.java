// Stand-in for the vendor map SDK's MapView (the renderer is not rebuilt): a plain FrameLayout that
// holds a TencentMap, draws its polylines and markers over a plain background, and turns touches into
// taps, pans and zooms. Child views (the app's marker views) sit on top.
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFEDE9E0, MARKER_COLOR = 0xFFE5533D;

    private final TencentMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private boolean moved;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new TencentMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                map.stopAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!map.getUiSettings().isScrollGesturesEnabled()) return false;
                map.scrollBy(dx, dy);
                moved = true;
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!map.getUiSettings().isZoomGesturesEnabled()) return false;
                map.animateCamera(CameraUpdateFactory.zoomBy(1f));
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!map.getUiSettings().isZoomGesturesEnabled()) return false;
                map.zoomTo(map.getCameraPosition().zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                moved = true;
                return true;
            }
        });
    }

    public TencentMap getMap() {
        return map;
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
        map.stopAnimation();
    }

    public void onDestroy() {
        map.stopAnimation();
        map.markers.clear();
        map.polylines.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) map.onViewSized();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moved) {
            moved = false;
            map.cameraSettled();
        }
        return true;
    }

    boolean markerHit(Marker marker, PointF at, float x, float y) {
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
        float halfW = icon == null ? 12 * density() : icon.getWidth() / 2f;
        float h = icon == null ? 24 * density() : icon.getHeight();
        return x >= at.x - halfW && x <= at.x + halfW && y >= at.y - h && y <= at.y;
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        int w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : map.polylines) {
            Path path = new Path();
            boolean first = true;
            for (LatLng p : line.getOptions().getPoints()) {
                PointF s = Projection.toScreen(p, map.getCameraPosition(), density(), w, h);
                if (first) path.moveTo(s.x, s.y);
                else path.lineTo(s.x, s.y);
                first = false;
            }
            paint.setColor(line.getOptions().getColor());
            paint.setStrokeWidth(line.getOptions().getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            PointF s = Projection.toScreen(marker.getPosition(), map.getCameraPosition(), density(), w, h);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
            if (icon != null) {
                canvas.drawBitmap(icon, s.x - icon.getWidth() / 2f, s.y - icon.getHeight(), paint);
            } else {
                paint.setColor(MARKER_COLOR);
                canvas.drawCircle(s.x, s.y - 12 * density(), 8 * density(), paint);
            }
        }
    }
}
