/*
 * Section list adapter base that fixes both item layouts in its constructor and passes every
 * inflated item view through AutoUtils.auto before the library builds a holder from it.
 */
package com.here.chat.view;

import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.here.chat.R;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public abstract class AutoBaseSectionQuickAdapter<T extends SectionEntity, K extends BaseViewHolder>
        extends BaseSectionQuickAdapter<T, K> {

    public AutoBaseSectionQuickAdapter(List<T> data) {
        // Section rows use item_add_friend and header rows use item_title; subclasses only supply
        // the data list.
        super(R.layout.item_add_friend,R.layout.item_title,data);
    }

    @Override
    protected View getItemView(int layoutResId, ViewGroup parent) {
        // Same inflation rule as the other adapters: no attach to parent, then AutoUtils.auto on the new
        // view.
        View view = mLayoutInflater.inflate(layoutResId, parent, false);
        // Runs on each new view, not on reuse, so each row is processed only once.
        AutoUtils.auto(view);
        return view;
    }
}
