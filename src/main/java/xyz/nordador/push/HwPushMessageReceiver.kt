/*
 * Handles Huawei push callbacks. A new token is stored on MyPushManager and passed to its
 * registerCallback. Pass-through payloads are forwarded to MyPushManager.handlePassThroughMessage.
 * Notification taps cancel the shown notification and hand the sender's FRIEND_UID to the
 * ChatCallback module.
 */
package xyz.nordador.push

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.here.chat.common.callback.ChatCallback
import com.here.chat.common.support.ModuleRegistry
import com.huawei.hms.support.api.push.PushReceiver
import com.daltavia.utils.DaltaviaLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HwPushMessageReceiver : PushReceiver() {
    override fun onToken(context: Context, token: String, extras: Bundle) {
        val belongId = extras.getString("belongId")
        val context1 = "获取token和belongId成功，token = " + token + ",belongId = " + belongId
        // The token is stored before the callback runs, so the callback receives the value just
        // saved. If registerCallback is null, no callback runs.
        MyPushManager.pushToken = token
        MyPushManager.registerCallback?.invoke(MyPushManager.pushToken)
        DaltaviaLog.debug("HwPushMessageReceiver", context1)
    }

    override fun onPushMsg(context: Context, msg: ByteArray, bundle: Bundle): Boolean {
        try {
            val context1: String = "收到一条Push消息：" + String(msg) + " "
            // The raw bytes are decoded with the platform default charset. Any exception is
            // printed and swallowed.
            MyPushManager.handlePassThroughMessage(String(msg))
            DaltaviaLog.debug("HwPushMessageReceiver", context1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun onEvent(context: Context, event: Event, extras: Bundle) {
        if (Event.NOTIFICATION_OPENED == event || Event.NOTIFICATION_CLICK_BTN == event) {
            val notifyId = extras.getInt("pushNotifyId", 0)
            DaltaviaLog.debug("HwPushMessageReceiver", "收到通知栏消息点击事件,notifyId:$notifyId")
            // A missing pushNotifyId reads as 0, and then nothing is cancelled.
            if (notifyId != 0) {
                val manager: NotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(notifyId)
            }
        }
        // This parsing runs for every event, not only taps. pushMsg should be a JSON array whose
        // first object has an ext field, itself a JSON string holding FRIEND_UID. For example,
        // [{"ext":"{\"FRIEND_UID\":\"42\"}"}] yields uid 42.
        val content = extras.getString("pushMsg")
        try {
            val jsonArray = JSONArray(content)
            val `object1` = JSONObject(jsonArray[0].toString())
            val ext: Any = `object1`["ext"]
            val `object2` = JSONObject(ext.toString())
            val uid = `object2`["FRIEND_UID"].toString()
            DaltaviaLog.debug("HwPushMessageReceiver", "onEvent $content  , $uid")
            val chatCallback = ModuleRegistry.findModule(ChatCallback::class.java)
            chatCallback?.setToken(uid)
        } catch (e: JSONException) {
            DaltaviaLog.logException("HwPushMessageReceiver", e)
        } catch (e: Exception) {
            DaltaviaLog.logException("HwPushMessageReceiver", e)
        }

        super.onEvent(context, event, extras)
    }

    override fun onPushState(context: Context, pushState: Boolean) {
        DaltaviaLog.debug("HwPushMessageReceiver", "onPushState")
    }

    companion object {}
}
