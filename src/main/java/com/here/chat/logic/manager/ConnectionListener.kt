/*
 * Receives TIM connection events and logs each one. Only a successful connection triggers further
 * work, through IMSDKManager.onImConnected; Wi-Fi authentication and disconnection events are only
 * logged.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConnListener

class ConnectionListener : TIMConnListener {

    override fun onConnected() {
        DaltaviaLog.debug("IMSDKManager", "onConnected")
        IMSDKManager.onImConnected()
    }

    override fun onWifiNeedAuth(name: String?) {
        DaltaviaLog.debug("IMSDKManager", "onWifiNeedAuth($name)")
    }

    override fun onDisconnected(code: Int, desc: String) {
        DaltaviaLog.debug("IMSDKManager", "onDisconnected($code, $desc)")
    }
}
