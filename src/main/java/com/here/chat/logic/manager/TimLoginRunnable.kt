/*
 * Starts the asynchronous TIM login with the task's user id and signature. Completion is handled
 * by a callback that fills the shared result and releases the latch.
 */
package com.here.chat.logic.manager

import com.here.chat.logic.login.TimLoginResult
import com.tencent.imsdk.TIMManager
import java.util.concurrent.CountDownLatch

class TimLoginRunnable constructor(val task: TimLoginTask, val result: TimLoginResult, val latch: CountDownLatch) : Runnable {

    override fun run() {
        TIMManager.getInstance().login(task.userId, task.userSig, TimLoginCallback(this))
    }

}
