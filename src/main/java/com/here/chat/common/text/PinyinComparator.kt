package com.here.chat.common.text

import android.text.TextUtils

object PinyinComparator {

    @JvmStatic
    fun compareInitials(lhs: String?, rhs: String?): Int {
        // Empty or null strings sort after all non-empty ones; two empty values are equal.
        val cmpResult: Int
        if (TextUtils.isEmpty(lhs) && TextUtils.isEmpty(rhs)) {
            return 0
        } else if (TextUtils.isEmpty(lhs)) {
            return 1
        } else if (TextUtils.isEmpty(rhs)) {
            return -1
        }

        // Only the first character is mapped, and only the first letter of its mapping is
        // compared, uppercased so case does not matter.
        val lFirstInitials = com.b.a.a.a_2.a(lhs!![0])[0].toUpperCase()
        val rFirstInitials = com.b.a.a.a_2.a(rhs!![0])[0].toUpperCase()
        cmpResult = lFirstInitials.compareTo(rFirstInitials)
        return cmpResult
    }


}
