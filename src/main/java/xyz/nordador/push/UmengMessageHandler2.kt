/*
 * Forwards each Umeng message's custom payload to handlePassThroughMessage, passing an empty
 * string when the message or payload is null, which that method ignores.
 */
package xyz.nordador.push

import android.content.Context
import com.daltavia.utils.DaltaviaLog
import com.umeng.message.UmengMessageHandler
import com.umeng.message.entity.UMessage

internal class UmengMessageHandler2 : UmengMessageHandler() {
    override fun dealWithCustomMessage(context: Context, msg: UMessage?) {
        DaltaviaLog.debug("MyPushManager", "Umeng  Message context = " + msg?.custom)
        val passThroughMessage = msg?.custom ?: ""
        MyPushManager.handlePassThroughMessage(passThroughMessage)
    }

}
