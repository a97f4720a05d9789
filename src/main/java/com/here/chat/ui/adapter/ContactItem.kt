/*
 * Wraps a ContactBean or a title as a list entry. The adapter reads itemType to pick the layout
 * for that entry.
 */
package com.here.chat.ui.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.here.chat.common.hereapi.bean.ContactBean

class ContactItem : MultiItemEntity {
    companion object {
        @JvmStatic
        val typeContact = 0
        @JvmStatic
        var typeApply = 1
        @JvmStatic
        var typeRecommend = 2
        @JvmStatic
        var typeGroup = 3
    }

    /**
     * Defaults to 0, which equals typeContact.
     */
    @JvmField
    var itemType = 0

    override fun getItemType(): Int {
        return itemType
    }

    @JvmField
    var title: String? = null
    @JvmField
    var contact: ContactBean? = null
}
