/*
 * A list entry whose view type is always 3.
 */
package com.here.chat.ui.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity

class TimingHideItem : MultiItemEntity{
    override fun getItemType(): Int {
        return 3
    }
}
