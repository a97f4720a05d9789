package com.here.chat.view;

import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public abstract class AutoBaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder>
        extends BaseMultiItemQuickAdapter<T, K> {

    /**
     * Items pick their layout through MultiItemEntity, so each item type must be registered with a
     * layout by the subclass.
     */
    public AutoBaseMultiItemQuickAdapter(List<T> data) {
        super(data);
    }

    @Override
    protected View getItemView(int layoutResId, ViewGroup parent) {
        // Inflates with attachToRoot false, since the RecyclerView attaches the view itself;
        // attaching here would add it twice.
        View view = mLayoutInflater.inflate(layoutResId, parent, false);
        // AutoUtils.auto runs on each freshly inflated item view before it is handed back for the view
        // holder.
        AutoUtils.auto(view);
        return view;
    }
}
