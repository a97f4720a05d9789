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

    /** Which privacy group the item heads: accurate, fuzzy, hidden, or the header row. */
    var type: Int = 0
    /** The group's type under the names the list builder and the screen give it. */
    var title: Int
        get() = type
        set(value) { type = value }
    val mode: Int
        get() = type
    var isAllSelected = false

    companion object {
        @JvmStatic
        val typeRoot = 0
        @JvmStatic
        var typeChild = 1
        @JvmStatic
        var typeLeaf = 2
        @JvmStatic
        var typeNone = -1

        const val headerType = 0
        const val accurateType = 1
        const val fuzzyType = 2
        const val hidingType = 3
        fun headerTitle() = headerType
        fun accurateTitle() = accurateType
        fun fuzzyTitle() = fuzzyType
        fun hiddenTitle() = hidingType
        fun titleMode() = headerType
        fun accurateMode() = accurateType
        fun fuzzyMode() = fuzzyType
        fun hidingMode() = hidingType
    }
}
