package com.here.chat.ui.adapter

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * Level 0 makes this the outermost group of the expandable list; its children are ModeSubItem
 * entries.
 */
class ModeGroupItem : AbstractExpandableItem<ModeSubItem>(), MultiItemEntity {
    override fun getLevel(): Int {
        return 0
    }

    @JvmField
    var itemType: Int = 0

    override fun getItemType(): Int {
        return itemType
    }

    @JvmField
    var expanded = false

    @JvmField
    var index = 0

    companion object {
        @JvmStatic
        val typeRoot = 0
        @JvmStatic
        var typeChild = 1
        @JvmStatic
        var typeLeaf = 2
        @JvmStatic
        var typeNone = -1
    }
}
