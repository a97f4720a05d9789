/*
 * Orders two strings by the uppercased first letter of the pinyin of their first character, with
 * null or empty strings sorting after non-empty ones and two empty strings equal. For example, "张"
 * maps through pinyin4j to "zhang1" and so to 'Z', while "Apple" has no pinyin and keeps 'A', so
 * "Apple" sorts first; "Bob" and "Ben" compare equal because only one letter counts.
 */
package com.here.chat.common.text

import android.text.TextUtils
import net.sourceforge.pinyin4j.PinyinHelper

object PinyinComparator {

    @JvmStatic
    fun compareInitials(lhs: String?, rhs: String?): Int {
        val cmpResult: Int
        if (TextUtils.isEmpty(lhs) && TextUtils.isEmpty(rhs)) {
            return 0
        } else if (TextUtils.isEmpty(lhs)) {
            return 1
        } else if (TextUtils.isEmpty(rhs)) {
            return -1
        }

        val lFirstInitials = toPinyin(lhs!![0])[0].toUpperCase()
        val rFirstInitials = toPinyin(rhs!![0])[0].toUpperCase()
        cmpResult = lFirstInitials.compareTo(rFirstInitials)
        return cmpResult
    }

    /** The pinyin of a Chinese character (pinyin4j), else the character itself. */
    private fun toPinyin(c: Char): String = PinyinHelper.toHanyuPinyinStringArray(c)?.firstOrNull() ?: c.toString()


}
