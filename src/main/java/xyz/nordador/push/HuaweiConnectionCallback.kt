package xyz.nordador.push

import com.huawei.hms.api.HuaweiApiClient
import com.daltavia.utils.LogUtil

/**
 * HMS服务连接成功回调，在该回调中获取push token
 */
internal class HuaweiConnectionCallback : HuaweiApiClient.ConnectionCallbacks {
    /**
     * Fetching the token here makes sure it is only requested on a connected client.
     */
    override fun onConnected() {
        LogUtil.debug("MyPushManager", "HuaweiApiClient onConnected")
        MyPushManager.requestHuaweiToken()
    }

    override fun onConnectionSuspended(cause: Int) {
        LogUtil.debug("MyPushManager", "HuaweiApiClient 连接断开")
    }
}
