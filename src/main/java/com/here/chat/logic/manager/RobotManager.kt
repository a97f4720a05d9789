/*
 * Tracks which user ids belong to chat robots, keeps a saved robot location in preferences, and
 * asks the server to send robot messages. sendLoginMsg and sendMsgForce both go through
 * sendMsgIfNeed, which calls the API on an IO thread and sets a per-key preference flag on
 * success. checkLocalMessages returns an Observable that, once subscribed, checks the local
 * history of one robot conversation. It forces a guide message when that history is empty.
 */
package com.here.chat.logic.manager

import android.text.TextUtils
import com.google.gson.Gson
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.BaseLocation
import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.text.PrefUtils
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Callable

object RobotManager {

    val robotUids = HashSet<String>()

    val robotMap = HashMap<String, UserInfo3>()

    private const val REC_MSG_RBUID = "DALTAVIA_RB_X001"
    private const val REC_MSG_VF_RBL_UID = "DALTAVIA_VF_X001"
    private const val REC_MSG_VF2_RBH_UID = "DALTAVIA_VF_X002"
    private const val REC_MSG_VF3_RBH_UID = "DALTAVIA_VF_X003"

    private const val distanceThreshold = 0.0018

    private val gson = Gson()

    private var robotLocation: FriendLocation? = null

    private var locationSaveTime: Date? = null


    /**
     * True for any id in robotUids or any of the four fixed ids, so the fixed ids count as robots
     * even while robotUids is empty.
     */
    fun isRobotUid(uid: String) = robotUids.contains(uid) ||
            uid == REC_MSG_RBUID ||
            uid == REC_MSG_VF_RBL_UID || uid == REC_MSG_VF2_RBH_UID || uid == REC_MSG_VF3_RBH_UID

    /**
     * Matches only three of the fixed ids; the first fixed id is a robot but not a VF robot.
     */
    fun isVfRobotUid(uid: String) =
            uid == REC_MSG_VF_RBL_UID ||uid== REC_MSG_VF2_RBH_UID ||uid== REC_MSG_VF3_RBH_UID


    /**
     * Looks only at robotMap keys, not at robotUids.
     */
    fun hasVfRobot(): Boolean {
        DaltaviaLog.verbose("RobotManager", "showVFRobot $robotMap")
        if (robotMap.containsKey(REC_MSG_VF_RBL_UID) ||
                robotMap.containsKey(REC_MSG_VF2_RBH_UID) ||
                robotMap.containsKey(REC_MSG_VF3_RBH_UID)) {
            return true
        }

        return false
    }


    /**
     * Restores state only when both preferences hold values; the -1 and empty-string sentinels
     * written by clearLocation leave both fields untouched. locationSaveTime is set before
     * parsing, so a parse failure keeps the time but not the location.
     */
    fun loadLocation() {
        val time = PrefUtils.getLong("robot_location_save_time", -1)
        val locStr = PrefUtils.getString("robot_location", "")
        if (time != -1L && !TextUtils.isEmpty(locStr)) {
            locationSaveTime = Date(time)
            try {
                robotLocation = gson.fromJson(locStr, FriendLocation::class.java)
            } catch (e: Exception) {
                DaltaviaLog.logException("RobotManager", e)
            }
        }
    }

    fun clearLocation() {
        robotLocation = null
        locationSaveTime = null
        PrefUtils.putLong("robot_location_save_time", -1)
        PrefUtils.putString("robot_location", "")
    }

    fun getRobotLocation(uid: String, location: BaseLocation) = buildLocation(uid, location)

    /**
     * Copies the position fields, but time is the current clock rather than the source's time, and
     * the result is always marked as an accurate robot location.
     */
    private fun buildLocation(uid: String, location: BaseLocation): FriendLocation {
        return FriendLocation.ofUid(uid).apply {
            latitude = location.latitude
            longitude = location.longitude
            altitude = location.altitude
            accuracy = location.accuracy
            speed = location.speed
            bearing = location.bearing
            time = System.currentTimeMillis()
            privacyMode = "ACCURATE"
            isRobot = true
        }
    }

    fun sendMsgForce(type: String, key: String) {
        sendMsgIfNeed(type, key, true)
    }

    /**
     * Sends when the flag under key is not yet true, or always when force is set. The flag is
     * written only on success, so a failed request lets the next non-forced call retry. A forced
     * send also sets the flag, which blocks later non-forced sends under that key.
     */
    private fun sendMsgIfNeed(type: String, key: String, force:Boolean) {

        //需要发送的情况
        if (!(PrefUtils.getBoolean(key, false))||force) {
            ApiClient2.createService(ApiService::class.java)
                    .sendRobotMsg(type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        DaltaviaLog.debug("RobotManager", "send MsgIfNeed $type success")
                        PrefUtils.putBoolean(key, true)}, ErrorLogger)
        }
    }

    //预发送机器人消息方法 检查是否发过，没发就发
    fun sendLoginMsg(type: String) {
        // Every type shares one flag key, so after any successful send, later calls skip whatever
        // their type.
        sendMsgIfNeed(type, "robot_send_login_msg", false)
    }


    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            DaltaviaLog.logException("RobotManager", e)
        }
    }


    /**
     * Nothing runs until the caller subscribes, on whatever scheduler it picks; the emitted Unit
     * carries no result of the message query.
     */
    fun checkLocalMessages(): Observable<Any> {
        return Observable.fromCallable(ConversationFetcher)
    }



    private object ConversationFetcher : Callable<Unit> {

        override fun call() {
            // The conversation opened is always the one with the third VF id, whichever VF key
            // matched.
            if (hasVfRobot()) {
                val msgConversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C,
                        REC_MSG_VF3_RBH_UID)!!
                // Asks for up to 10 local messages; a null or empty result sends the guide message
                // with force, bypassing its flag.
                MessageUtils.getConversationExt(msgConversation).getLocalMessage(10, null, object : TIMValueCallBack<List<TIMMessage>> {
                    override fun onError(code: Int, desc: String?) {
                    }

                    override fun onSuccess(result: List<TIMMessage>?) {
                        val timMessage = result
                        if (timMessage.isNullOrEmpty()) {
                            DaltaviaLog.debug("RobotManager", "get local chat timMessage is null or empty")
                            //本地没消息
                            sendMsgForce("3","send_guide_msg")
                        }
                    }
                })
            }
        }
    }
}
