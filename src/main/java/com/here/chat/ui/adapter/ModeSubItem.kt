/*
 * Wraps a UserInfo3 contact as a list entry of fixed view type 1 with one mutable selection flag,
 * which selected, isSelected and checked all read.
 */
package com.here.chat.ui.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.here.chat.common.hereapi.bean.UserInfo3

class ModeSubItem : MultiItemEntity {
    internal val contact: UserInfo3
    var selected = false
    var isSelected: Boolean
        get() = selected
        /**
         * Both selected and isSelected would otherwise compile to a setter named setSelected, so
         * this one gets a separate JVM name.
         */
        @JvmName("setSelectedState") set(value) { selected = value }
    val checked: Boolean
        get() = selected
    val data: UserInfo3
        get() = contact

    constructor(data: UserInfo3) {
        this.contact = data
    }

    override fun getItemType(): Int {
        return 1
    }
}
