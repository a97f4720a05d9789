/*
 * Exception carrying a WNS error code and the URL of the failed request, with helpers that turn it
 * into readable text and a statistics event. description maps the code to a constant's name, and
 * networkDescription reads current connectivity through StartupGate's context. toExceptionEvent
 * joins both with session and user identifiers into an ExceptionEvent. For receive timeouts it
 * also starts a background network probe whose result is only logged.
 */
package com.here.chat.logic.login

import android.content.Context
import android.text.TextUtils
import com.here.chat.common.R
import com.here.chat.common.callback.ChatCallback
import com.here.chat.common.stat.ExceptionEvent
import com.here.chat.common.support.ModuleRegistry
import com.here.chat.common.support.StartupGate
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.NetworkUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class WnsException(val code: Int,  // wns 错误
        val url: String //异常请求的url
) : Exception() {

    /**
     * Matches the code against the companion constants; for example 0x07 gives
     * "ERROR_DATA_RECV_TIMEOUT", 0x2710 gives "ERROR_NO_ROUTER", and an unlisted code such as 0x0F
     * gives "WNS_OTHER_PROBLEM".
     */
    val description: String
        get() {
            when (code) {
                ERROR_SUCCESS -> return "ERROR_SUCCESS"
                ERROR_CALL_INTERFACE_PARAM -> return "ERROR_CALL_INTERFACE_PARAM"
                ERROR_NETWORK_CONNECTION -> return "ERROR_NETWORK_CONNECTION"
                ERROR_NETWORK_TIMEOUT -> return "ERROR_NETWORK_TIMEOUT"
                ERROR_DATA_SEND_FAIL -> return "ERROR_DATA_SEND_FAIL"
                ERROR_DATA_SEND_TIMEOUT -> return "ERROR_DATA_SEND_TIMEOUT"
                ERROR_DATA_RECV_FAIL -> return "ERROR_DATA_RECV_FAIL"
                ERROR_DATA_RECV_TIMEOUT -> return "ERROR_DATA_RECV_TIMEOUT"
                ERROR_PACKET_SEND_DATA -> return "ERROR_PACKET_SEND_DATA"
                ERROR_UNPACK_RECV_DATA -> return "ERROR_UNPACK_RECV_DATA"
                ERROR_SYSTEM -> return "ERROR_SYSTEM"
                ERROR_SERVER -> return "ERROR_SERVER"
                ERROR_CANCELED_REQUEST -> return "ERROR_CANCELED_REQUEST"
                ERROR_QUICK_VERIFICATION -> return "ERROR_QUICK_VERIFICATION"
                ERROR_DEVICE_NO_NETWORK -> return "ERROR_DEVICE_NO_NETWORK"
                ERROR_NO_ROUTER -> return "ERROR_NO_ROUTER"
                ERROR_RECV_BUSINESS_PACKET -> return "ERROR_RECV_BUSINESS_PACKET"
                ERROR_SERVER_CLOSE_SOCKET -> return "ERROR_SERVER_CLOSE_SOCKET"
                ERROR_UNPACK_BUSUNIESS_PACKET -> return "ERROR_UNPACK_BUSUNIESS_PACKET"
                ERROR_VERIFICATION_SDK -> return "ERROR_VERIFICATION_SDK"
                else -> return "WNS_OTHER_PROBLEM"
            }
        }


    /**
     * Computed on every read, so it reflects connectivity when toExceptionEvent runs, e.g.
     * "network connected. network type: " followed by the type name.
     */
    val networkDescription: String
        get() {
            // Uses the context held by StartupGate, so no caller context is needed.
            val context = StartupGate.getInstance().context
            val networkUseable = NetworkUtils.isNetworkUseable(context)

            val sb = StringBuilder()
            if (!networkUseable) {
                sb.append("network not connected")
            } else {
                sb.append("network connected.").append(" network type: ")
                        .append(NetworkUtils.getNetworkTypeName(context))
            }
            return sb.toString()
        }


    /**
     * Formats error_network_communication with the numeric code; returns null only when no context
     * is given.
     */
    fun getUserNotifyMsg(context: Context?): String? {
        if (context != null) {
            return context.getString(R.string.error_network_communication, code)
        }
        return null
    }

    fun toExceptionEvent(): ExceptionEvent {
        val exceptionEvent = ExceptionEvent()
        exceptionEvent.exceptionName = "WnsException"
        exceptionEvent.exceptionCode = code
        // The WNS session id is read from the global service when the event is built.
        val wid = com.tencent.wns.client.inte.WnsServiceHolder.getService().getSessionId()
        val callback = ModuleRegistry.findModule(ChatCallback::class.java)
        var uid: String? = callback?.getCurrentUid()
        // Falls back to the device id when the uid is null or empty; if findModule yields null,
        // both lookups give null and "uid::null" is written.
        if (TextUtils.isEmpty(uid)) {
            val callback1 = ModuleRegistry.findModule(ChatCallback::class.java)
            uid = callback1?.getDeviceId()
        }
        // Joined as
        // wnsException::<name>|wid::<session>|uid::<id>|request_url::<url>|network::<state>.
        exceptionEvent.exceptionDescription = ("wnsException::" + description
                + "|wid::" + wid
                + "|uid::" + uid
                + "|request_url::" + url
                + "|network::" + networkDescription)

        // Only a receive timeout triggers the probe; it runs asynchronously, so the event is
        // returned before the probe's result is logged.
        if (code == ERROR_DATA_RECV_TIMEOUT) {
            DaltaviaLog.debug(TAG, " receive data time out. why? now network")
            testNetwork()
        }
        return exceptionEvent
    }

    /**
     * Runs the probe on the io scheduler and subscribes without handlers; its only output is the
     * task's log line.
     */
    fun testNetwork() {
        Observable.fromCallable(PingBaiduTask.instance)
                .subscribeOn(Schedulers.io())
                .subscribe()
    }

    private class PingBaiduTask() : Callable<Unit> {

        companion object {
            /**
             * One shared instance serves every call, as the task holds no state.
             */
            val instance: PingBaiduTask = PingBaiduTask()
        }

        override fun call()  {
            DaltaviaLog.verbose(TAG, "can ping baidu: " + NetworkUtils.testNetwork())
        }
    }

    /**
     * Codes used by description; of these, only ERROR_SYSTEM is visible outside the class, exposed
     * as a static field for Java callers.
     */
    companion object {
        const val TAG = "WnsException"

        /* wns错误*/
        private const val ERROR_SUCCESS = 0x00              // 调用成功
        private var ERROR_CALL_INTERFACE_PARAM = 0x01              // 调用接口的参数错误
        private var ERROR_NETWORK_CONNECTION = 0x02              // 网络连接出现错误
        private var ERROR_NETWORK_TIMEOUT = 0x03              // 网络超时
        private var ERROR_DATA_SEND_FAIL = 0x04              // 发包失败
        private var ERROR_DATA_SEND_TIMEOUT = 0x05              // 发包超时
        private var ERROR_DATA_RECV_FAIL = 0x06              // 收包失败
        private var ERROR_DATA_RECV_TIMEOUT = 0x07              // 收包超时
        private var ERROR_PACKET_SEND_DATA = 0x08              // 打包出消息错误
        private var ERROR_UNPACK_RECV_DATA = 0x09              // 解预处理包错误
        @JvmField var ERROR_SYSTEM = 0x0A              // 系统内部问题
        private var ERROR_SERVER = 0x0B              // 后历务错误（后台返回错误）
        private var ERROR_CANCELED_REQUEST = 0x0C              // 请求被取消
        private var ERROR_QUICK_VERIFICATION = 0x0D              // 快速验证型的服务内部错误
        private var ERROR_DEVICE_NO_NETWORK = 0x0E              // 设备没有网络切换
        private var ERROR_NO_ROUTER = 0x2710          // 无路由
        private var ERROR_RECV_BUSINESS_PACKET = 0x2711          // 收到预处理包后判断为错误
        private var ERROR_SERVER_CLOSE_SOCKET = 0x2712          // 服务器关闭链接
        private var ERROR_UNPACK_BUSUNIESS_PACKET = 0x2713          // 解业务包错误
        private var ERROR_VERIFICATION_SDK = 0x2774          // 接入型的SDK内部错误
        /* wns errors end */
    }


}
