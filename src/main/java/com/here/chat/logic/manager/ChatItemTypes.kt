package com.here.chat.logic.manager

import com.chad.library.adapter.base.entity.MultiItemEntity

class ChatItemTypes : MultiItemEntity {
    var name: String? = null
    var category: Int? = TYPE_DEFAULT
    /** cameraType() marks the live camera tile of the chat's photo strip; other items are pictures. */
    var type: Int? = null
    var path: String? = null
    var url: String? = null

    /**
     * Any category other than TYPE_DEFAULT, including null, maps to TYPE_OTHER.
     */
    override fun getItemType(): Int {
        if (type == TYPE_OTHER) return TYPE_OTHER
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

        fun pictureType(): Int = TYPE_DEFAULT
        fun cameraType(): Int = TYPE_OTHER
        /** The strip's first, default item is the camera tile. */
        fun defaultType(): Int = TYPE_OTHER
        fun getTypeCamera(): Int = TYPE_OTHER

    }
}
