/*
 * Handles Xiaomi push callbacks. Pass-through messages go to
 * MyPushManager.handlePassThroughMessage, and an arriving notification triggers
 * MyPushManager.requestLogin. A clicked notification starts the ChatCallback module and hands it
 * the sender's FRIEND_UID. Command and register results are only logged.
 */
package xyz.nordador.push

import android.content.Context
import com.here.chat.common.callback.ChatCallback
import com.here.chat.common.support.ModuleRegistry
import com.daltavia.utils.DaltaviaLog
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.json.JSONObject

class MiMessageReceiver : PushMessageReceiver() {

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        DaltaviaLog.debug("MiMessageReceiver", "onReceivePassThroughMessage ${message.content + ""}")
        MyPushManager.handlePassThroughMessage(message.content)
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        DaltaviaLog.debug(
            "MiMessageReceiver",
            "onNotificationMessageClicked ${message.content + ""} "
        )
        var uid = ""
        try {
            // The ext extra holds a JSON string such as {"FRIEND_UID":"42"}, which gives uid 42. A
            // missing key or bad JSON is logged and leaves uid empty.
            uid = JSONObject(message.extra.get("ext") as String).get("FRIEND_UID").toString()
            DaltaviaLog.debug("MiMessageReceiver", "uid = $uid")
        } catch (e: Exception) {
            DaltaviaLog.logException("MiMessageReceiver", e)
        }

        // The module is started before setToken receives the uid, even when parsing failed. If no
        // ChatCallback is registered, both calls are skipped.
        val module = ModuleRegistry.findModule(ChatCallback::class.java)
        module?.start()

        ModuleRegistry.findModule(ChatCallback::class.java)?.setToken(uid)
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        DaltaviaLog.debug(
            "MiMessageReceiver",
            "onNotificationMessageArrived ${message.content + ""}"
        )
        MyPushManager.requestLogin()
    }

    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        DaltaviaLog.debug(
            "MiMessageReceiver",
            "onCommandResult ${message.command} ${message.commandArguments}"
        )
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        DaltaviaLog.debug(
            "MiMessageReceiver",
            "onReceiveRegisterResult ${message.command} ${message.commandArguments}"
        )
    }

    companion object {}
}
