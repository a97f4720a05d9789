// Stand-in for PinnedSectionItemDecoration (com.oushangfeng), which no registry serves: keeps the header row
// (items of the header view type) of the section at the top of a RecyclerView drawn pinned there, pushed up by
// the next header, and reports taps on it to an OnHeaderClickListener.
package com.oushangfeng.pinnedsectionitemdecoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.oushangfeng.pinnedsectionitemdecoration.callback.OnHeaderClickListener;

public class PinnedHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final int headerType;
    private final int[] clickIds;
    private final OnHeaderClickListener listener;
    private RecyclerView.ViewHolder header;
    private int headerPosition = -1;
    private int headerTop;
    private RecyclerView attached;

    private PinnedHeaderItemDecoration(Builder builder) {
        this.headerType = builder.headerType;
        this.clickIds = builder.clickIds;
        this.listener = builder.listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        attachTouch(parent);
        RecyclerView.Adapter adapter = parent.getAdapter();
        View first = parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
        int firstPosition = first == null ? RecyclerView.NO_POSITION : parent.getChildAdapterPosition(first);
        int position = firstPosition;
        while (adapter != null && position >= 0 && adapter.getItemViewType(position) != headerType) {
            position--;
        }
        if (adapter == null || position < 0) {
            headerPosition = -1;
            return;
        }
        if (header == null || header.getItemViewType() != headerType) {
            header = adapter.createViewHolder(parent, headerType);
        }
        adapter.bindViewHolder(header, position);
        headerPosition = position;
        View view = header.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, width, view.getMeasuredHeight());
        headerTop = parent.getPaddingTop();
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            if (childPosition > position && childPosition != RecyclerView.NO_POSITION
                    && adapter.getItemViewType(childPosition) == headerType) {
                headerTop = Math.min(headerTop, child.getTop() - view.getMeasuredHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(parent.getPaddingLeft(), headerTop);
        view.draw(canvas);
        canvas.restore();
    }

    private void attachTouch(final RecyclerView parent) {
        if (attached == parent) {
            return;
        }
        attached = parent;
        final GestureDetector taps = new GestureDetector(parent.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTap((int) e.getX() - parent.getPaddingLeft(), (int) e.getY() - headerTop);
            }
        });
        parent.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return inHeader(e) && taps.onTouchEvent(e);
            }
        });
    }

    private boolean inHeader(MotionEvent e) {
        return header != null && headerPosition >= 0 && e.getY() >= headerTop
                && e.getY() < headerTop + header.itemView.getHeight();
    }

    /** x, y relative to the pinned header. */
    private boolean onTap(int x, int y) {
        if (listener == null || header == null || headerPosition < 0) {
            return false;
        }
        if (clickIds != null) {
            for (int id : clickIds) {
                View child = header.itemView.findViewById(id);
                if (child != null && child.getVisibility() == View.VISIBLE && bounds(child).contains(x, y)) {
                    listener.onHeaderClick(child, id, headerPosition);
                    return true;
                }
            }
        }
        listener.onHeaderClick(header.itemView, -1, headerPosition);
        return true;
    }

    private Rect bounds(View child) {
        Rect rect = new Rect(0, 0, child.getWidth(), child.getHeight());
        View view = child;
        while (view != header.itemView && view.getParent() instanceof View) {
            rect.offset(view.getLeft(), view.getTop());
            view = (View) view.getParent();
        }
        return rect;
    }

    public static class Builder {
        private final int headerType;
        private int[] clickIds;
        private OnHeaderClickListener listener;

        public Builder(int headerType) {
            this.headerType = headerType;
        }

        public Builder setClickIds(int... ids) {
            this.clickIds = ids;
            return this;
        }

        public Builder setHeaderClickListener(OnHeaderClickListener listener) {
            this.listener = listener;
            return this;
        }

        public PinnedHeaderItemDecoration create() {
            return new PinnedHeaderItemDecoration(this);
        }
    }
}
