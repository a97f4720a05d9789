package xyz.nordador.push

import com.daltavia.utils.DaltaviaLog
import com.tencent.wns.client.a.b_2
import com.tencent.wns.args.a_2

class WnsPushService : a_2() {

    /**
     * Always returns true, even when some pushes failed to parse, because errors are caught and
     * logged inside handleWnsPushes.
     */
    override fun a(pushes: Array<b_2>): Boolean {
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
