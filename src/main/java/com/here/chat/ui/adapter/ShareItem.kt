/*
 * Holds a share type string. Equality and hash use only that string, so two items with the same
 * type are equal.
 */
package com.here.chat.ui.adapter

class ShareItem(@JvmField var shareType:String) {
    private constructor() : this("")

    override fun equals(other: Any?): Boolean {
        return if(this === other) true else other is ShareItem && shareType == other.shareType
    }

    override fun hashCode(): Int {
        return shareType.hashCode()
    }

    override fun toString(): String {
        return "ShareItem(shareType=$shareType)"
    }

}
