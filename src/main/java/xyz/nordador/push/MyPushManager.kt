/*
 * Central singleton for the app's push channels. It picks a vendor channel from the ROM, connects
 * the Huawei HMS client and requests its token, registers Xiaomi push, and tracks Umeng
 * registration so listeners get the registration id whether they arrive before or after success.
 * Umeng pass-through messages and WNS push batches are parsed with one shared Gson and turned into
 * calls on the ChatCallback module found in ModuleRegistry. The state here is mutated by the
 * callback classes.
 */
package xyz.nordador.push

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.here.chat.common.callback.ChatCallback
import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.LocationSetting
import com.here.chat.common.hereapi.bean.MyRemark
import com.here.chat.common.hereapi.bean.WnsPushBean
import com.here.chat.common.stat.LocationStepEvent
import com.here.chat.common.support.ModuleRegistry
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.api.HuaweiApiClient
import com.huawei.hms.support.api.push.HuaweiPush
import com.daltavia.utils.DaltaviaLog
import com.tencent.wns.client.push.PushMessage
import com.umeng.message.PushAgent
import com.xiaomi.mipush.sdk.MiPushClient
import xyz.nordador.push.passthrough.PassThroughPushBean
import xyz.nordador.push.rom.FallbackRomDetector
import xyz.nordador.push.rom.RomDetector

object MyPushManager {

    private val gson: Gson = Gson()
    /**
     * Single instance reused for every client built by registerHuawei; its onConnected calls back
     * into requestHuaweiToken.
     */
    private val connectionCallbacks = HuaweiConnectionCallback()

    var pushToken: String = ""
    /**
     * Set only by markRegistered after Umeng success; decides whether addRegisterListener answers
     * at once or parks the listener.
     */
    private var registered = false
    var registerCallback: ((String) -> Unit)? = null
    /**
     * Holds at most one listener waiting for Umeng registration; UmengRegisterCallback.onSuccess
     * invokes it with the token and then clears it.
     */
    var pendingListener: ((String) -> Unit)? = null
    var umengPushAgent: PushAgent? = null
    private var huaweiClient: HuaweiApiClient? = null

    /**
     * When build.prop was read the RomDetector checks decide, otherwise FallbackRomDetector
     * does; FLYME is never returned here.
     */
    fun detectManufacturer(): PushManufacturer = when {
        !RomDetector.instance.isBuildPropsMissing -> when {
            RomDetector.instance.isMiui -> PushManufacturer.XIAO_MI
            RomDetector.instance.isEmui -> PushManufacturer.HUA_WEI
            else -> PushManufacturer.NONE

        }
        // Without build props the order is reversed: Huawei is checked before Xiaomi, so a device
        // passing both checks maps to HUA_WEI.
        FallbackRomDetector.isHuawei() -> PushManufacturer.HUA_WEI
        FallbackRomDetector.isXiaomi() -> PushManufacturer.XIAO_MI
        else -> PushManufacturer.NONE
    }

    fun registerHuawei(context: Context) {
        DaltaviaLog.debug("MyPushManager", "registerPush hua wei")
        // Builds a client with the push API and the shared callbacks, then connects; the token is
        // requested only once onConnected fires.
        huaweiClient = HuaweiApiClient.Builder(context)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(object : HuaweiApiClient.OnConnectionFailedListener {
                    override fun onConnectionFailed(result: ConnectionResult) {
                        DaltaviaLog.debug("MyPushManager", "HuaweiApiClient连接失败，错误码：${result.errorCode}")
                        // Only errors HMS reports as user-resolvable go to resolveError with
                        // request code 1000; other errors are just logged.
                        if (HuaweiApiAvailability.getInstance().isUserResolvableError(result.errorCode)) {
                            if (!(context as Activity).isDestroyed || !context.isFinishing) {
                                HuaweiApiAvailability.getInstance().resolveError(context, result.errorCode, 1000)
                            }
                        }
                    }
                }).build()
        huaweiClient!!.connect()
    }


    fun registerXiaomi(context: Context) {
        DaltaviaLog.debug("MyPushManager", "registerPush xiao mi")
        MiPushClient.registerPush(context, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY")
    }

    fun markRegistered() {
        registered = true
    }

    fun clearPendingListener() {
        pendingListener = null
    }

    fun requestLogin() {
        val chatCallback = ModuleRegistry.findModule(ChatCallback::class.java)
        chatCallback?.stop()
    }

    fun onAppStart() {
        umengPushAgent?.onAppStart()
    }

    fun disconnectHuawei() {
        huaweiClient?.disconnect()
    }

    fun getMiRegId(context: Context): String {
        val regId = MiPushClient.getRegId(context)
        DaltaviaLog.debug("MyPushManager", "getMiRegId regId = $regId")
        return regId
    }


    /**
     * If Umeng has already succeeded, the listener is called at once with the agent's registration
     * id, or an empty string when no agent is set. Otherwise it replaces any listener already
     * waiting.
     */
    fun addRegisterListener(listener: (String) -> Unit) {
        if (registered) {
            listener(umengPushAgent?.registrationId ?: "")
        } else {
            pendingListener = listener
        }
    }


    /**
     * startTime is the message time and endTime receives the milliseconds elapsed since then, e.g.
     * msgTime 1000 read at 1500 gives 500.
     */
    private fun reportPushStat(i: Int, m: WnsPushBean, chatCallback: ChatCallback) {
        val locationStepEvent = LocationStepEvent()
        locationStepEvent.stepValue = i
        locationStepEvent.endTime = System.currentTimeMillis() - m.msgTime
        locationStepEvent.startTime = m.msgTime
        chatCallback.setStatCollector(locationStepEvent)
    }

    /**
     * Does nothing before registerHuawei. A disconnected client is reconnected, which leads back
     * here through onConnected. A connected one requests the token asynchronously into
     * TokenResultCallback.
     */
    fun requestHuaweiToken() {
        if (this@MyPushManager.huaweiClient != null) {
            if (!this@MyPushManager.huaweiClient!!.isConnected) {
                DaltaviaLog.debug("MyPushManager", "获取token失败，原因：HuaweiApiClient未连接")
                this@MyPushManager.huaweiClient!!.connect()
            } else {
                DaltaviaLog.debug("MyPushManager", "异步接口获取push token")
                HuaweiPush.HuaweiPushApi.getToken(this@MyPushManager.huaweiClient!!).setResultCallback(TokenResultCallback)
            }
        }
    }

    /**
     * Empty messages are ignored, and any parse or handling exception is logged, so a malformed
     * pass-through message never escapes. Only type 1 has an effect.
     */
    fun handlePassThroughMessage(message: String) {
        if (!TextUtils.isEmpty(message)) {
            try {
                val passThroughMessageBean = gson.fromJson(message, PassThroughPushBean::class.java)
                when (passThroughMessageBean.type) {
                    1 -> {
                        val chatCallback = ModuleRegistry.findModule(ChatCallback::class.java)!!
                        // A running module is reset only if the message is at most 120000 ms old:
                        // sent 90 s ago it resets, sent 150 s ago nothing happens. A module that
                        // is not running is stopped instead.
                        if (chatCallback.isRunning()) {
                            val timeCost = System.currentTimeMillis() - passThroughMessageBean.time
                            if (timeCost <= (1000 * 60) * 2) {
                                DaltaviaLog.debug("MyPushManager", "Pass Through Push , maybe wns push wrong , need to update my location")
                                chatCallback.reset()
                            }
                        } else {
                            ModuleRegistry.findModule(ChatCallback::class.java)?.stop()
                        }
                    }
                }
            } catch (e: Exception) {
                DaltaviaLog.logException("MyPushManager", e)
            }
        }
    }

    /**
     * Decodes every message, skipping malformed ones, sorts them by ascending msgTime, then
     * applies them in that order so later messages override earlier ones. Requires a ChatCallback
     * module in ModuleRegistry; if that module is not running, the batch is dropped and the module
     * is stopped.
     */
    fun handleWnsPushes(pushes: Array<PushMessage>) {
        var locationPush: WnsPushBean? = null
        val locationMap = HashMap<String, WnsPushBean>()
        val beans = ArrayList<WnsPushBean>()

        for (push in pushes) {
            DaltaviaLog.debug("WnsPushService", "push data = ${String(push.data)} , time = ${push.time} , tag = ${push.msgTag}")
            try {
                val message = String(push.data)
                DaltaviaLog.debug("MyPushManager", "handleWnsPushData $message")
                val bean = gson.fromJson(message, WnsPushBean::class.java)
                beans.add(bean)
            } catch (e: Exception) {
                DaltaviaLog.logException("MyPushManager", e)
            }
        }
        beans.sortBy { it.msgTime }

        val chatCallback = ModuleRegistry.findModule(ChatCallback::class.java)!!

        if (!chatCallback.isRunning()) {
            DaltaviaLog.debug("MyPushManager", "handleWnsPushData push need login!!")
            chatCallback.stop()
            return
        }

        // Each message has its own try, so one failing message (for example a null top3 uid
        // hitting !!) does not stop the rest.
        for (m in beans) {
            try {
                when (m.type) {
                    // Only remembered here; the reset for my own location runs once after the
                    // loop, however many type 1 messages arrive.
                    1 -> {
                        locationPush = m
                        reportPushStat(2, m, chatCallback)
                    }
                    2 -> {
                        if (m.data != null && m.data!!.location != null) {
                            val key = m.data!!.location!!.uid
                            // Keeps one location per uid. With a stored time of 200, an incoming
                            // 150 is skipped while 200 or more replaces it, so on a tie the later
                            // message wins; skipped messages report no stat.
                            if (locationMap.containsKey(key)) {
                                val temp = locationMap.get(key)!!
                                val existingUpdateTime = temp.data!!.location!!.time
                                // an already stored newer location wins over this one
                                if (existingUpdateTime > m.data!!.location!!.time) {
                                    continue
                                }
                            }
                            locationMap.put(key, m)
                            reportPushStat(4, m, chatCallback)
                        } else {
                            DaltaviaLog.debug("MyPushManager", "handleWnsPushData has a empty data")
                        }
                    }
                    3 -> {
                        val top3 = m.data?.top3
                        if (top3 != null) {
                            val uid = top3.uid!!
                            val rank = top3.rank!!
                            chatCallback.setSelectedIds(uid, rank)
                        }
                    }
                    4 -> {
                        val locationSetting: LocationSetting? = m.data?.frequence
                        if (locationSetting != null && locationSetting.flag == 0) {
                            // With flag 0 the expiry is msgTime plus duration seconds: msgTime
                            // 1000000 with duration 30 gives 1030000. Flag 1 triggers refresh, and
                            // other flags only report the stat.
                            locationSetting.lastUpdated = m.msgTime + locationSetting.duration * 1000
                            chatCallback.setUserProfile(locationSetting)
                        } else if (locationSetting != null && locationSetting.flag == 1) {
                            chatCallback.refresh()
                        }
                        reportPushStat(2, m, chatCallback)
                    }
                    5 -> {
                        val commentPush: MyRemark? = m.data?.myRemark
                        if (commentPush != null) {
                            val uid = commentPush.uid ?: ""
                            val remark = commentPush.remark ?: ""
                            chatCallback.putPair(uid, remark)
                        }
                    }
                }
            } catch (e: Exception) {
                DaltaviaLog.logException("MyPushManager", e)
            }
        }
        // Batch-level effects run after all messages: at most one reset and one friend-location
        // update holding the newest location per uid.
        if (locationPush != null) {
            DaltaviaLog.debug("MyPushManager", "handleWnsPushData push my location")
            chatCallback.reset()
        }

        if (locationMap.isNotEmpty()) {
            DaltaviaLog.debug("MyPushManager", "handleWnsPushData update friends location")
            val friendLocations = ArrayList<FriendLocation>()
            val entrySet = locationMap.values
            for (b in entrySet) {
                friendLocations.add(b.data!!.location!!)
            }
            chatCallback.setFriendLocations(friendLocations)
        }
    }

    enum class PushManufacturer {
        NONE, XIAO_MI, HUA_WEI, FLYME
    }
}
