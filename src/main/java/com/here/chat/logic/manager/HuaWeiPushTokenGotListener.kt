/*
 * Receives a push token, binds it through IMSDKManager, then clears the callback of the registered
 * ChatDialogView module if one is found.
 */
package com.here.chat.logic.manager

import com.here.chat.common.callback.ChatDialogView
import com.here.chat.common.support.ModuleRegistry
import com.daltavia.utils.DaltaviaLog

object HuaWeiPushTokenGotListener : ((String) -> Unit) {
    override fun invoke(token: String) {
        DaltaviaLog.debug("IMSDKManager", "setHuaWeiPushTokenGotListener token = " + token)
        IMSDKManager.bindHuaWeiPushToken(token)
        ModuleRegistry.findModule(ChatDialogView::class.java)?.setCallback(null)
    }
}
