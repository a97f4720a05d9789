/*
 * Logs every RxJava error it receives as an exception under the share screen's tag.
 */
package com.here.chat.ui

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        DaltaviaLog.logException(ShareFaceActivity.tag, e)
    }
}
