/*
 * Draggable list adapter base whose constructor passes null as the initial data list to the
 * library's draggable adapter.
 */
package com.here.chat.view;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public abstract class AutoBaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseItemDraggableAdapter<T, K> {

    protected AutoBaseItemDraggableAdapter() {
        super(null);
    }

}
