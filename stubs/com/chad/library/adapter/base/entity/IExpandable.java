// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library): an item whose sub-items the adapter can
// show (expand) or hide (collapse) right below it; level 0 is the outermost.
package com.chad.library.adapter.base.entity;

import java.util.List;

public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();

    int getLevel();
}
