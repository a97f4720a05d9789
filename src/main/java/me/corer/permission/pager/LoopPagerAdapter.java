/*
 * Makes a ViewPager look endless by reporting a huge page count and folding each position back
 * onto count real pages. Views are cached by folded position. Each one is created once through
 * createItemView and bound once through bindItemView, and because destroyItem removes nothing,
 * views are reused rather than rebuilt. A listener registered in the constructor applies the same
 * folding and passes the real index to onPageSelected2.
 */
package me.corer.permission.pager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class LoopPagerAdapter extends PagerAdapter {
    private SparseArray<View>    viewCache;
    private SparseBooleanArray   boundFlags;
    /** 页面数量 */
    private int                  count;


    /**
     * count must be at least one, because the folding divides by it.
     */
    public LoopPagerAdapter(ViewPager viewPager, int count) {
        viewCache = new SparseArray<>(count);
        boundFlags = new SparseBooleanArray(count);
        this.count = count;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                int loopPosition = toLoopPosition(LoopPagerAdapter.this.count, position);
                int realIndex = toRealIndex(LoopPagerAdapter.this.count, loopPosition);
                onPageSelected2(realIndex);
            }
        });
    }


    protected void onPageSelected2(int position) {}


    protected abstract View createItemView(int viewType);


    protected abstract void bindItemView(int position, View view, int viewType);


    /** 返回条目的类型 */
    protected int getViewType(int position) { return 0; }


    @Override
    public int getCount() { return count == 1 ? 1 : Integer.MAX_VALUE; }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {}


    @Override
    public boolean isViewFromObject(View view, Object object) { return view == object; }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 当前页面索引
        int currentPage = toLoopPosition(count, position);
        // 实际页面索引
        int realIndex = toRealIndex(count, currentPage);
        Log.i(LoopPagerAdapter.class.getSimpleName(), "position=" + position + ", realPosition=" + currentPage + ", realIndex=" + realIndex);

        // 利用缓存view条目
        View itemView = viewCache.get(currentPage);
        if (itemView == null) {
            itemView = createItemView(getViewType(realIndex));
            Log.i(LoopPagerAdapter.class.getSimpleName(), "createView");
            viewCache.put(currentPage, itemView);
        }

        // 数据绑定一次
        if (!boundFlags.get(currentPage)) {
            boundFlags.put(currentPage, true);
            bindItemView(realIndex, itemView, getViewType(realIndex));
            Log.i(LoopPagerAdapter.class.getSimpleName(), "bindView");
        }

        // 添加到父容器
        ViewParent parent = itemView.getParent();
        // A cached view may still sit in a container from an earlier call, because destroyItem
        // leaves it there. addView throws for a view that already has a parent.
        if (parent != null) {
            ((ViewGroup) parent).removeView(itemView);
        }
        container.addView(itemView);

        return itemView;
    }


    /**
     * Folds position modulo count. With two pages it uses four, so the pages on the left and right
     * of the current one get different keys. For example, count 3 and position 7 give 1, and count
     * 2 and position 7 give 3.
     */
    private static int toLoopPosition(int count, int position) {
        if (count == 2)
            count *= 2;
        return position % count;
    }


    /**
     * Only the two-page case differs: folded 3 becomes real index 1.
     */
    private static int toRealIndex(int count, int position) {
        return count == 2 ? (position % 2) : position;
    }
}
