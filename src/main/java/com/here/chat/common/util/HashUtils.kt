package com.here.chat.common.util

import com.daltavia.utils.Md5Utils

/** Phone hashes as the server keeps them (`phone_hash`): the MD5 hex of the normalized number. */
object HashUtils {
    @JvmStatic
    fun hash(text: String?): String = Md5Utils.stringMd5(text ?: "")
}
