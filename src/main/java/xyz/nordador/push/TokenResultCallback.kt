/*
 * Receives the asynchronous HMS token result from requestHuaweiToken and only logs the return code
 * and token; nothing is stored.
 */
package xyz.nordador.push

import com.huawei.hms.support.api.client.ResultCallback
import com.huawei.hms.support.api.push.TokenResult
import com.daltavia.utils.DaltaviaLog

object TokenResultCallback : ResultCallback<TokenResult> {
    override fun onResult(result: TokenResult) {
        DaltaviaLog.debug("MyPushManager", "hua wei tokenResult code = " + result.tokenRes.retCode + " , token = " + result.tokenRes.token)
    }

}
