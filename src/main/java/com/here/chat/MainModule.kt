/*
 * Routes calls from another module, made through the ChatCallback interface, into this app's
 * login, notification, location, face and friend managers. Call init with a context before start
 * or stop, because both read the lateinit context. registerObserver hands this object to
 * ModuleRegistry and returns it so the call can be chained. Most methods pass their arguments
 * straight on; setToken and setStatCollector filter their input first.
 */
package com.here.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.here.chat.common.callback.ChatCallback
import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.FrequentSingleLocate
import com.here.chat.common.hereapi.bean.LocationSetting
import com.here.chat.common.stat.BaseEvent
import com.here.chat.common.stat.LocationStepEvent
import com.here.chat.common.support.ModuleRegistry
import com.daltavia.utils.DaltaviaLog

/**
 * 和主模块的横向通信的接口
 */
@SuppressLint("StaticFieldLeak")
public object MainModule : ChatCallback {
    /**
     * Shared application context; reading it before init has run throws
     * UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var context: Context

    @JvmStatic
    fun init(ctx: Context) {
        // The context is stored as given and later used by start and stop.
        context = ctx
    }

    // 通知从主模块获取当前用户id
    override fun getCurrentUid(): String {
        return com.here.chat.logic.login.LoginManager.getUid()
    }

    //从主模块获取设备id
    override fun getDeviceId(): String {
        return com.here.chat.logic.login.LoginManager.getDeviceId()
    }

    override fun setToken(token: String?) {
        DaltaviaLog.debug("MainModule", "setNotificationClickedFriendId = " + token)
        // A null or empty token is ignored, so currentSender keeps its previous value.
        if (!android.text.TextUtils.isEmpty(token)) {
            com.here.chat.logic.manager.NotificationHelper.currentSender = token
        }
    }

    override fun start() {
        val intent = Intent(context, com.here.chat.ui.SplashActivity::class.java)
        // The context need not be an Activity, and starting an activity from a non-Activity
        // context without FLAG_ACTIVITY_NEW_TASK throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context!!.startActivity(intent)
    }

    override fun stop() {
        com.here.chat.logic.login.LoginManager.logout(context)
    }

    fun registerObserver(): com.here.chat.MainModule {
        // Returning this lets a caller register and keep the reference in one expression.
        ModuleRegistry.register(this)
        return this
    }

    override fun setFriendLocations(friendLocations: List<FriendLocation>) {
        com.here.chat.logic.manager.LocationManager2.updateFriendLocationsByPush(friendLocations)
    }

    override fun refresh() {
        com.here.chat.logic.manager.LocationManager2.clearFrequentTasks()
    }

    override fun reset() {
        DaltaviaLog.debug("LocationManager", "set single locate me by wns push")
        // Each call passes a new FrequentSingleLocate with default values.
        com.here.chat.logic.manager.LocationManager2.setSingleTask(FrequentSingleLocate())
    }

    override fun setUserProfile(frequent: LocationSetting) {
        com.here.chat.logic.manager.LocationManager2.addFrequentTask(frequent)
    }

    override fun setSelectedIds(uid: String, faceTopList: ArrayList<Int>) {
        com.here.chat.logic.manager.FaceManager.updateFaceTopList(uid, faceTopList)
    }

    override fun putPair(uid: String, myRemark: String) {
        com.here.chat.logic.manager.FriendManager.updateMyRemark(uid, myRemark)
    }

    override fun setStatCollector(event: BaseEvent) {
        // Only LocationStepEvent is handled; any other BaseEvent is dropped without effect.
        if (event is LocationStepEvent) {
            val data = com.here.chat.logic.manager.LocationStatHelper.LocateStepStatData()
            data.duration = event.endTime
            data.startTime = event.startTime
            data.step = event.stepValue
            com.here.chat.logic.manager.LocationManager2.getStatsReporter().addStepData(data)
        }
    }

    override fun isRunning() : Boolean {
        // Running here means logged in, as reported by LoginManager.
        return com.here.chat.logic.login.LoginManager.isLoggedIn()
    }

    override fun release() {
        com.here.chat.logic.login.LoginManager.clearSession()
    }

}
