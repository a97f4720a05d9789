/*
 * Throttles clicks: the first call passes and closes a gate, and an RxJava timer reopens it 600 ms
 * later.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ClickIntervalHelper {
    private val intervalMillis: Long = 600
    private var clickable = true

    /**
     * Returns true if a click is allowed now; further clicks are blocked until the interval has passed.
     */
    fun tryPerformClick(): Boolean {
        if (clickable) {
            // The gate closes before the timer starts, so calls at 0 ms and 300 ms give true then
            // false, and a call after 600 ms passes again.
            clickable = false
            DaltaviaLog.debug(TAG, "performClick true")
            Observable.timer(intervalMillis, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Long> {
                        DaltaviaLog.debug(TAG, "set performClick true")
                        // This reset runs on the Android main thread because of observeOn.
                        clickable = true
                    })
            return true
        } else {
            DaltaviaLog.debug(TAG, "performClick false")
        }
        return false
    }

    companion object {
        private val TAG = "ClickIntervalHelper"
    }
}
