/*
 * Receives Huawei push events, asks MyPushManager to request a login, then passes the intent to
 * the base PushEventReceiver.
 */
package xyz.nordador.push

import android.content.Context
import android.content.Intent
import com.huawei.hms.support.api.push.PushEventReceiver
import com.daltavia.utils.DaltaviaLog

class HwPushEventReceiver : PushEventReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        DaltaviaLog.debug("HwPushEventReceiver", "HwPushEventReceiver  onReceive ")
        // The login request is made before the base class handles the intent.
        MyPushManager.requestLogin()
        super.onReceive(context, intent)
    }

    companion object {}
}
