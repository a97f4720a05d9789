package com.here.chat.view;

import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zhy.autolayout.utils.AutoUtils;

public abstract class AutoBaseQuickAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    /**
     * One layout resource is shared by every item this adapter binds.
     */
    public AutoBaseQuickAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }

    @Override
    public View getItemView(int layoutResId, ViewGroup parent) {
        // Inflates with attachToRoot false so the parent's layout params are applied while the
        // RecyclerView still owns attaching, then passes the view through AutoUtils.auto.
        View view = mLayoutInflater.inflate(layoutResId, parent, false);
        AutoUtils.auto(view);
        return view;
    }


}
