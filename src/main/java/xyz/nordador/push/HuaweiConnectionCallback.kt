/*
 * Bridges HMS client connection events into MyPushManager: a successful connection starts the
 * asynchronous push token request, while a suspension is only logged.
 */
package xyz.nordador.push

import com.huawei.hms.api.HuaweiApiClient
import com.daltavia.utils.DaltaviaLog

/**
 * HMS服务连接成功回调，在该回调中获取push token
 */
internal class HuaweiConnectionCallback : HuaweiApiClient.ConnectionCallbacks {
    override fun onConnected() {
        DaltaviaLog.debug("MyPushManager", "HuaweiApiClient onConnected")
        MyPushManager.requestHuaweiToken()
    }

    override fun onConnectionSuspended(cause: Int) {
        DaltaviaLog.debug("MyPushManager", "HuaweiApiClient 连接断开")
    }
}
