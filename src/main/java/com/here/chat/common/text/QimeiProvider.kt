package com.here.chat.common.text

import com.daltavia.utils.DaltaviaLog
import com.tencent.beacon.event.UserAction

/** The analytics device id (QIMEI); "" while the analytics SDK can't give one yet. */
object QimeiProvider {
    private var cached = ""

    /** [refresh] asks the SDK again even when an id is cached. */
    @JvmStatic
    fun getQimei(refresh: Boolean): String {
        if (refresh || cached.isEmpty()) {
            try {
                cached = UserAction.getQIMEI() ?: ""
            } catch (e: Exception) {
                DaltaviaLog.warn("QimeiProvider", "qimei not ready: " + e.message)
            }
        }
        return cached
    }
}
