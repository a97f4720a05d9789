// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library): an adapter whose items pick their layout
// by MultiItemEntity.getItemType(), and whose IExpandable items open their sub-items right below them.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.chad.library.adapter.base.entity.IExpandable;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder>
        extends BaseQuickAdapter<T, K> {
    private static final int TYPE_NOT_FOUND = -404;
    private SparseIntArray layouts;

    public BaseMultiItemQuickAdapter(List<T> data) {
        super(data);
    }

    protected void addItemType(int type, int layoutResId) {
        if (layouts == null) {
            layouts = new SparseIntArray();
        }
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getDefItemViewType(int index) {
        T item = mData.get(index);
        return item != null ? item.getItemType() : TYPE_NOT_FOUND;
    }

    @Override
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(getItemView(layouts.get(viewType, TYPE_NOT_FOUND), parent));
    }

    /** Opens the expandable item at position (a data index): its sub-items follow it. Returns how many were added. */
    public int expand(int position) {
        return expand(position, false, true);
    }

    public int expand(int position, boolean animate, boolean shouldNotify) {
        IExpandable expandable = expandableAt(position);
        if (expandable == null || expandable.isExpanded()) {
            return 0;
        }
        expandable.setExpanded(true);
        int count = insertSubItems(expandable, position + 1);
        if (shouldNotify) {
            notifyItemChanged(position + getHeaderLayoutCount());
            notifyItemRangeInserted(position + 1 + getHeaderLayoutCount(), count);
        }
        return count;
    }

    /** Opens the item at position and, below it, every expandable sub-item too. */
    public int expandAll(int position, boolean animate, boolean notify) {
        IExpandable expandable = expandableAt(position);
        if (expandable == null) {
            return 0;
        }
        int count = expand(position, animate, false);
        for (int i = position + 1; i < position + 1 + count; i++) {
            int added = expandAll(i, animate, false);
            count += added;
        }
        if (notify) {
            notifyDataSetChanged();
        }
        return count;
    }

    /** Opens every expandable item of the list. */
    public void expandAll() {
        for (int i = mData.size() - 1; i >= 0; i--) {
            expandAll(i, false, false);
        }
        notifyDataSetChanged();
    }

    public int collapse(int position) {
        return collapse(position, false, true);
    }

    public int collapse(int position, boolean animate) {
        return collapse(position, animate, true);
    }

    /** Closes the expandable item at position: its shown sub-items (and theirs) leave the list. */
    public int collapse(int position, boolean animate, boolean notify) {
        IExpandable expandable = expandableAt(position);
        if (expandable == null || !expandable.isExpanded()) {
            return 0;
        }
        int count = 0;
        List<Object> shown = new ArrayList<>();
        collectShown(expandable, shown);
        while (position + 1 < mData.size() && shown.contains(mData.get(position + 1))) {
            T removed = mData.remove(position + 1);
            if (removed instanceof IExpandable) {
                ((IExpandable) removed).setExpanded(false);
            }
            count++;
        }
        expandable.setExpanded(false);
        if (notify) {
            notifyItemChanged(position + getHeaderLayoutCount());
            notifyItemRangeRemoved(position + 1 + getHeaderLayoutCount(), count);
        }
        return count;
    }

    /**
     * The data index of the group that holds item: the nearest item above it of a lower level. An outermost
     * (level 0) item is its own group. -1 if the item is not in the list.
     */
    public int getParentPosition(T item) {
        int position = mData.indexOf(item);
        if (position < 0) {
            return -1;
        }
        int level = item instanceof IExpandable ? ((IExpandable) item).getLevel() : Integer.MAX_VALUE;
        if (level == 0) {
            return position;
        }
        for (int i = position - 1; i >= 0; i--) {
            T candidate = mData.get(i);
            if (candidate instanceof IExpandable && ((IExpandable) candidate).getLevel() < level) {
                return i;
            }
        }
        return -1;
    }

    private IExpandable expandableAt(int position) {
        T item = getItem(position);
        return item instanceof IExpandable ? (IExpandable) item : null;
    }

    @SuppressWarnings("unchecked")
    private int insertSubItems(IExpandable expandable, int at) {
        List<T> subItems = expandable.getSubItems();
        if (subItems == null || subItems.isEmpty()) {
            return 0;
        }
        mData.addAll(at, new ArrayList<>(subItems));
        return subItems.size();
    }

    /** The sub-items of expandable, and those of its open sub-items, as they follow it in the list. */
    private static void collectShown(IExpandable expandable, List<Object> out) {
        List<?> subItems = expandable.getSubItems();
        if (subItems == null) {
            return;
        }
        for (Object sub : subItems) {
            out.add(sub);
            if (sub instanceof IExpandable && ((IExpandable) sub).isExpanded()) {
                collectShown((IExpandable) sub, out);
            }
        }
    }
}
