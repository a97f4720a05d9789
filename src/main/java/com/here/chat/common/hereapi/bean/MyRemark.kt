/*
 * Gson-mapped uid and remark pair with value equality: equals and hashCode use both nullable
 * fields, and two nulls count as equal. The private constructor keeps other Kotlin code from
 * creating instances directly.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

class MyRemark private constructor() {
    @SerializedName("uid")
    var uid: String? = null
    @SerializedName("remark")
    var remark: String? = null 

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        
        if (other is MyRemark) {
            return remark == other.remark && uid == other.uid
        }
        return false
    }

    override fun hashCode(): Int {
        var result = remark?.hashCode() ?: 0
        result = 31 * result + (uid?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MyRemark(remark=$remark, id=$uid)"
    }
}
