/*
 * Registers the listener returned by IMSDKManager.getMessageListener with the TIM SDK when called,
 * through one shared instance usable as a Callable.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMManager
import java.util.concurrent.Callable

class AddMessageListenerTask private constructor() : Callable<Unit> {

    companion object {

        val instance = AddMessageListenerTask()
    }

    override fun call() {
        DaltaviaLog.debug("IMSDKManager", "add message listener")
        TIMManager.getInstance().addMessageListener(IMSDKManager.getMessageListener())
    }
}
