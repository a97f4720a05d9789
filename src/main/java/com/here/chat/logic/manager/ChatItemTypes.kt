package com.here.chat.logic.manager

import com.chad.library.adapter.base.entity.MultiItemEntity

class ChatItemTypes : MultiItemEntity {
    var name: String? = null
    var category: Int? = TYPE_DEFAULT

    /**
     * Any category other than TYPE_DEFAULT, including null, maps to TYPE_OTHER.
     */
    override fun getItemType(): Int {
        if (category != null && category == TYPE_DEFAULT) {
            return TYPE_DEFAULT
        }
        return TYPE_OTHER
    }

    companion object {

        private val TYPE_DEFAULT = 0
        val  typeDefault :Int
            get() = this.TYPE_DEFAULT

        private var TYPE_OTHER = 1
        val  typeOther: Int
            get() = this.TYPE_OTHER

    }
}
