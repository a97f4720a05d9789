/*
 * Completes a waiting TimLoginRunnable. Each outcome counts its latch down once; on error, the
 * code and description are written into its result first, so the waiter reads them after waking.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMCallBack

class TimLoginCallback(private val runnable: TimLoginRunnable) : TIMCallBack {

    override fun onSuccess() {
        DaltaviaLog.debug("IMSDKManager", "tim login onSuccess")
        runnable.latch.countDown()
    }

    override fun onError(code: Int, description: String) {
        DaltaviaLog.error("IMSDKManager", "tim login error error code $code description: $description")
        runnable.result.code=code
        runnable.result.description = description
        runnable.latch.countDown()
    }
}
