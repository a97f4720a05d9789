/*
 * Receives WNS push batches and hands each one to MyPushManager.handleWnsPushes, logging how long
 * processing took; every batch is reported as handled by returning true.
 */
package xyz.nordador.push

import com.daltavia.utils.DaltaviaLog
import com.tencent.wns.args.PushService
import com.tencent.wns.client.push.PushMessage

class WnsPushService : PushService() {

    override fun onPushBatch(pushes: Array<PushMessage>): Boolean {
        val now = System.currentTimeMillis()
        DaltaviaLog.debug(TAG, "onPushReceived")
        MyPushManager.handleWnsPushes(pushes)
        DaltaviaLog.debug(TAG, "onPushReceived timecost = ${System.currentTimeMillis() - now}")
        return true
    }

    companion object {
        private const val TAG = "WnsPushService"
    }
}
