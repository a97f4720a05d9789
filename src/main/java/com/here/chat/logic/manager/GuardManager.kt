/*
 * Keeps one shared guard state: the server's guard status (guards lists people this user guards,
 * guardedBy the trips guarding this user), this user's active trip, the emergency contact, per-uid
 * caches and three listener lists. initGuard must run first; it fetches the status on an io
 * thread, applies it on the main thread, and refetches on reconnect if that fetch failed. Start,
 * stop and SOS calls return Rx observables whose map steps update the shared state as side
 * effects, so nothing changes until a caller subscribes. Listener callbacks and the repeating
 * location check all go through one main-looper Handler, and notifyGuardRemoved clears trip state
 * and caches.
 */
package com.here.chat.logic.manager

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.NameNumberBean as EmergencyContactRequest
import com.here.chat.common.hereapi.bean.FrequentSingleLocate
import com.here.chat.common.hereapi.bean.GuardInfo
import com.here.chat.common.hereapi.bean.GuardStartData
import com.here.chat.common.hereapi.bean.TypeTimeoutBean as GuardStartRequest
import com.here.chat.common.hereapi.bean.GuardResponse as GuardStatusBean
import com.here.chat.common.hereapi.bean.GuardStopResult
import com.here.chat.common.hereapi.bean.PathInfo
import com.here.chat.common.hereapi.bean.SendSosResult
import com.here.chat.common.hereapi.bean.GuardStartResult as StartGuardBean
import com.here.chat.common.hereapi.bean.TrackInfo
import com.here.chat.common.support.BatteryMonitor
import com.here.chat.common.support.NetworkMonitor
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.login.LoginManager
import com.here.chat.service.GuardedService
import com.here.chat.util.ErrorHandler
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

object GuardManager {
    /**
     * Goes to INITING in initGuard, then to SUCCESS or FAILED from the status request; only FAILED
     * lets networkListener retry.
     */
    var initStatus: InitStatus = InitStatus.INIT
    /**
     * Replaced whole by each successful status fetch; index 0 of guardedBy is taken as this user's
     * current trip.
     */
    var guardStatus: GuardStatusBean? = GuardStatusBean() /*监护数据*/
    /**
     * Set from a start response or from guardedBy[0] of a fetched status; cleared only by
     * notifyGuardRemoved with removeAll true.
     */
    private var startGuard: StartGuardBean? = null /*当前正在进行的行程*/
    private var emergencyContact: GuardInfo? = null /*紧急联系人*/
    /**
     * Copy-on-write lists let the main-thread notifiers iterate while other threads add or remove
     * listeners, without ConcurrentModificationException.
     */
    private val finishedListeners = CopyOnWriteArrayList<(Boolean, String) -> Unit>() /*行程结束监听器*/
    private val sosListeners = CopyOnWriteArrayList<(String?) -> Unit>() /*发送SOS监听器*/
    /**
     * Called with (guard, null) per guarded member, (null, guardedBy) per trip guarding this user,
     * and (null, null) when either list is empty; see GuardStatusNotifier.
     */
    val guardListeners = CopyOnWriteArrayList<(GuardStatusBean.Guard?, GuardStatusBean.Guarded?) -> Unit>() /*行程开启、位置更新、行程结束监听器*/
    var sosSending = false /*当前行程是否有SOS正在发送*/
        /**
         * The JVM getter is renamed because the explicit getSosSending() below would otherwise
         * clash with a generated getter of the same signature.
         */
        @JvmName("sosSendingValue") get
        private set
    /**
     * Keyed by uid, including this user's own uid for their trip; a uid with no entry reads as 0
     * through getGuardFinishTime.
     */
    private val finishTimeByUid = HashMap<String, Long>() /*行程结束时间缓存*/
    private val guardedPathInfoByUid = HashMap<String, PathInfo>() /*被守护者轨迹缓存*/
    private val guardedInfoByUid = HashMap<String, TrackInfo>() /*行程信息缓存*/
    /**
     * Bound to the main looper, so posted notifications and the GUARD_CHECK loop run on the UI
     * thread.
     */
    private val handler: Handler = MainHandler(Looper.getMainLooper()) /*定时post消息*/
    /**
     * MainHandler matches the literal 101, so both must change together.
     */
    private const val GUARD_CHECK = 101                            /*位置更新消息*/

    /**
     * Low power means not plugged in and a battery level under 30; a level of 25 while charging is
     * not low power, 25 unplugged is.
     */
    fun isPowerLowerMode(): Boolean {
        val charging = BatteryMonitor.isPowerConnected
        DaltaviaLog.debug("GuardManager", "isPowerLowerMode isPowerConnected = ${charging} , system battery = ${BatteryMonitor.batteryLevel}")
        return !BatteryMonitor.isPowerConnected && BatteryMonitor.batteryLevel < 30
    }

    /**
     * Runs once per GUARD_CHECK message and queues the next one, forming the loop that
     * startGuardLocationUpdate starts and stopGuardLocationUpdate ends.
     */
    private fun updateLocationPeriodically() {
        var updateLocationMaxInterval = ConfigManager.refreshInterval
        if (isPowerLowerMode()) {
            // In low power mode the staleness threshold switches from refreshInterval to
            // retryInterval.
            updateLocationMaxInterval = ConfigManager.retryInterval
        }

        val curTime = System.currentTimeMillis()

        val myLocation = LocationManager2.getMyLocation()
        // With no fix yet the time counts as 0, so the age check below asks for a location.
        val lastLocationTime = myLocation?.time ?: 0L

        // A single fix is requested only when the last one is older than the threshold; with a
        // threshold of 60000 and a fix 45000 ms old, no request is made.
        if (curTime - lastLocationTime > updateLocationMaxInterval) {
            DaltaviaLog.debug("GuardManager", "time need location update , $updateLocationMaxInterval")
            LocationManager2.setSingleTask(FrequentSingleLocate())
        } else {
            DaltaviaLog.debug("GuardManager", "time need location update , location is new ")
        }

        // 间隔最长 30 秒
        val interval = if (ConfigManager.refreshInterval > 30000L) 30000L else ConfigManager.refreshInterval
        // The next check waits at most 30000 ms: a refreshInterval of 60000 gives 30000, while
        // 10000 stays 10000.
        DaltaviaLog.debug("GuardManager", "doUpdateLocation interval = $interval")

        // repeat task
        stopGuardLocationUpdate()
        // Pending GUARD_CHECK messages are removed first, so only one delayed check is ever
        // queued.
        handler.sendEmptyMessageDelayed(GUARD_CHECK, interval)
    }


    /**
     * Registered in initGuard; on reconnect it refetches only after a failed init, so SUCCESS and
     * INITING states are left alone.
     */
    private val networkListener = object : NetworkMonitor.ConnectedListener {
        override fun onConnected() {
            if (NetworkUtils.isNetworkUseable(StartupGate.getInstance().context)) {
                if (initStatus == InitStatus.FAILED) {
                    reloadGuardStatus()
                }
            }
        }
    }

    /**
     * The contains check keeps the same lambda instance from being added twice; removal needs that
     * same instance.
     */
    fun addFinishedListener(finishedListener: (Boolean, String) -> Unit) {
        if (!finishedListeners.contains(finishedListener)) {
            finishedListeners.add(finishedListener)
        }
    }

    fun addSendSOSListener(onSendSOSListener: (String?) -> Unit) {
        if (!sosListeners.contains(onSendSOSListener)) {
            sosListeners.add(onSendSOSListener)
        }
    }

    /**
     * Guard listeners are added straight to the public guardListeners list; this removes one by
     * the same instance.
     */
    fun removeInitGuardListener(onInitGuardListener: (GuardStatusBean.Guard?, GuardStatusBean.Guarded?) -> Unit) {
        guardListeners.remove(onInitGuardListener)
    }

    fun removeFinishedListener(finishedListener: (Boolean, String) -> Unit) {
        finishedListeners.remove(finishedListener)
    }

    fun removeSendSOSListener(onSendSOSListener: (String?) -> Unit) {
        sosListeners.remove(onSendSOSListener)
    }

    fun onStartupNoop() {
    }

    fun onShutdownNoop() {
    }

    /**
     * INITING is set before the request, so a failure can move it to FAILED and the reconnect
     * listener can retry.
     */
    fun initGuard() {
        initStatus = InitStatus.INITING

        // init guard
        reloadGuardStatus()

        // The emergency contact fetch below runs on its own; EmergencyContactApplier stores the
        // result, and errors are only logged.
        NetworkMonitor.getInstance().addConnectedListener(networkListener)
        // init emergency contact
        fetchEmergencyContact().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(EmergencyContactLogger, ErrorLogger)
    }

    /**
     * requestGuardStatus already stores the data; GuardStatusInitSuccess stores it again on the
     * main thread and notifies listeners.
     */
    private fun reloadGuardStatus() {
        // -- 初始化监护关系(本地与后台的已有关系) --
        requestGuardStatus().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(GuardStatusInitSuccess, InitFailureHandler)
    }


    /**
     * 开始一个监护/守护行程
     *
     * @param type     行程类型
     * @param duration 时长
     * @return 行程信息
     */
    fun startGuardMode2(type: GuardType, duration: Int): Observable<StartGuardBean> {
        // type is sent as the enum name, so GuardType.TAXI becomes "TAXI"; duration goes into
        // timeout unchanged.
        val request = GuardStartRequest()
        request.type = type.name
        request.timeout = duration
        // No schedulers are set here, so the caller picks the thread, and StartGuardMapper's side
        // effects run on that thread.
        return ApiClient2.createService(ApiService::class.java).startGuardMode(request)
                .map(StartGuardMapper)
                .onErrorResumeNext(StartGuardErrorHandler)
    }

    /**
     * 发送SOS
     */
    fun sendSos(): Observable<ApiResponse<SendSosResult>> {
        // On success SendSosMapper marks the trip as in SOS; on a CODE_1305 error the handler
        // tears down this user's trip, and the error still reaches the subscriber.
        return ApiClient2.createService(ApiService::class.java).sendSOS().map(SendSosMapper).doOnError(SendSosErrorHandler)
    }

    /**
     * 请求结束当前行程
     */
    fun stopGuard2(): Observable<ApiResponse<GuardStopResult>> {
        // Unlike the other requests, this one sets io and main itself, and map comes after
        // observeOn, so StopGuardMapper's teardown runs on the main thread.
        return ApiClient2.createService(ApiService::class.java)
                .stopGuard()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(StopGuardMapper)
    }


    /**
     * 是否拥有监护人
     */
    fun hasGuardMembers(): Boolean {
        var result = false
        // True only when guardedBy exists and is non-empty, that is, a trip is guarding this user.
        if (guardStatus?.guardedBy != null && guardStatus?.guardedBy?.size!! > 0) {
            result = true
        }
        return result
    }

    /**
     * 监护行程是否过期
     */
    fun isStartGuardExpired(): Boolean {
        // Expired once now passes expireAt: with expireAt 1000, now 1001 is expired and now 1000
        // is not. Without a trip the result is false.
        return startGuard != null && System.currentTimeMillis() - startGuard!!.expireAt > 0
    }

    fun hasSosSending() = sosSending

    fun getSosSending() = sosSending

    /**
     * These one-line members are alternate names that forward to the methods above and add no
     * behaviour.
     */
    fun addSosListener(listener: (String?) -> Unit) = addSendSOSListener(listener)

    fun removeSosListener(listener: (String?) -> Unit) = removeSendSOSListener(listener)

    fun removeGuardListener(listener: (GuardStatusBean.Guard?, GuardStatusBean.Guarded?) -> Unit) = removeInitGuardListener(listener)

    fun notifyGuardListeners() = notifyStatusChanged()

    fun getStartGuardInfo() = getStartGuard()

    fun getEmergencyContact2() = getEmergencyContactInfo()

    /**
     * The getter is renamed on the JVM for the same reason as sosSending: getEmergencyContact2()
     * above has the same signature.
     */
    val emergencyContact2: GuardInfo?
        @JvmName("emergencyContact2Value") get() = getEmergencyContactInfo()

    /** The server sent the SOS of my trip by itself: the trip is in SOS state, as after sendSos. */
    fun onAutoSos() {
        // Unlike SendSosMapper, no GuardedService command is sent, and SOS listeners get a null
        // sosId.
        sosSending = true
        PrefsManager.putBoolean("send_guard_sos", true)
        notifySosListeners(null)
    }

    /** A voice report about a guarded trip arrived: the guard status is fetched again. */
    fun onVoiceReport() = reloadGuardStatus()

    // 将新开启的行程设为守护我的行程, 并重置 SOS 状态
    private fun beginSos() {
        // Nothing happens without a trip. guardedBy is replaced by a new list holding only this
        // trip, so earlier entries are dropped.
        if (startGuard != null) {
            guardStatus?.guardedBy = ArrayList()
            guardStatus?.guardedBy?.add(0, StartGuardBean.toDisplayBean(startGuard))
            sosSending = false
            PrefsManager.putBoolean("send_guard_sos", false)

            // GuardStatusNotifierForSos sends only (null, trip) to guard listeners, not the full
            // status.
            handler.post(GuardStatusNotifierForSos)
            // The finish time is stored under this user's own uid, for later reads through
            // getGuardFinishTime.
            saveGuardFinishTime(LoginManager.getUid(), startGuard?.expireAt!!)
        }
    }

    /**
     * 添加被守护者
     *
     * @param other 被守护者
     */
    @Synchronized
    fun addGuardedMember(other: GuardStartData?) {
        if (other == null) {
            return
        }

        if (guardStatus?.guards == null) {
            guardStatus?.guards = ArrayList()
        }

        // forEach is inline, so the return leaves addGuardedMember itself; a duplicate uid adds
        // nothing and sends no notification.
        guardStatus?.guards?.forEach { it ->
            if (it.uid == other.content.uid)
                return
        }

        // 为其他人刷新状态
        guardStatus?.guards?.add(GuardStartData.toDisplayBean(other))
        // Listeners get the whole status again, not just the new member.
        notifyStatusChanged()
    }

    /**
     * 删除成员
     */
    @Synchronized
    fun removeGuard(uid: String) {
        // removeAll is false, so only this member's entry and caches are removed; this user's own
        // trip and notification stay.
        notifyGuardRemoved(false, uid)
    }

    fun getEmergencyContactInfo(): GuardInfo? {
        return emergencyContact
    }

    /**
     * 请求被守护者行程信息
     *
     * @param uid 被守护者ID
     * @return 行程信息
     */
    fun fetchGuardedInfo(uid: String): Observable<TrackInfo> {
        // Each response with data refreshes the uid's cached info and its finish time, taken from
        // expireTime.
        return ApiClient2.createService(ApiService::class.java).getGuardedInfo(uid).flatMap(Function<ApiResponse<TrackInfo>, Observable<TrackInfo>> { resp ->
            if (resp.data != null) {
                DaltaviaLog.verbose("GuardManager", "getGuardedInfoFromNet success")
                // 更新缓存信息
                guardedInfoByUid.put(uid, resp.data!!)
                saveGuardFinishTime(uid, resp.data!!.expireTime!!.toLong())
            }
            Observable.just(resp.data!!)
        }).doOnError(Consumer<Throwable> { e ->
            val result = ErrorHandler.parseHttpError(e)
            // CODE_1305 drops the member locally and sends (false, uid) to finished listeners; the
            // error still reaches the subscriber.
            if (result != null && result.status == ApiResponse.CODE_1305) {
                notifyGuardRemoved(false, uid)
            }
        })
    }

    @Synchronized
    fun getCachedPathInfo(uid: String): PathInfo? {
        return guardedPathInfoByUid[uid]
    }

    /**
     * 请求被守护者轨迹信息
     *
     * @param uid 被守护者ID
     * @return 轨迹信息
     */
    fun fetchGuardedPathInfo(uid: String): Observable<PathInfo> {
        return ApiClient2.createService(ApiService::class.java).getGuardedPathInfo(uid).flatMap(Function<ApiResponse<PathInfo>, Observable<PathInfo>> { resp ->
            if (resp.data != null) {
                DaltaviaLog.verbose("GuardManager", "getGuardedPathInfoFromNet success")
                // 更新缓存信息
                synchronized(this@GuardManager) {
                    guardedPathInfoByUid.put(uid, resp.data!!)
                }
            }
            Observable.just(resp.data)
        })
    }

    fun saveEmergencyContact(name: String, phoneNumber: String): Observable<ApiResponse<Any>> {
        val request = EmergencyContactRequest()
        request.name = name
        request.phoneNumber = phoneNumber
        return ApiClient2.createService(ApiService::class.java)
                .saveEmergencyContact(request)
                .map(Function<ApiResponse<Any>, ApiResponse<Any>> { resp ->
                    emergencyContact?.data?.name = name
                    emergencyContact?.data?.phoneNumber = phoneNumber
                    resp
                })
    }

    fun fetchEmergencyContact(): Observable<GuardInfo> {
        // The fetched contact replaces the cached one under the lock and is then passed on.
        return ApiClient2.createService(ApiService::class.java).getEmergencyContact().map(EmergencyContactApplier)
    }

    /**
     * Linear search of guards by uid; returns null when there is no list or no match.
     */
    fun findGuardedMember(id: String): GuardStatusBean.Guard? {
        if (guardStatus?.guards != null) {
            for (guard in guardStatus?.guards!!) {
                if (guard.uid == id) {
                    return guard
                }
            }
        }
        return null
    }

    @Synchronized
    private fun notifyGuardRemoved(removeAll: Boolean, uid: String) {
        // Listeners are posted, not called directly; when this runs on the main thread they fire
        // after the state below is cleared.
        handler.post {
            for (listener in finishedListeners) {
                listener(removeAll, uid)
            }
        }

        // removeAll ends this user's own trip: the service is stopped, the location loop
        // cancelled, and the trip and guardedBy cleared. Other guards stay unless they match uid.
        if (removeAll) {
            hideGuardNotification()
            stopGuardLocationUpdate()
            startGuard = null
            guardStatus?.guardedBy = null
        }

        // An explicit iterator allows removal while walking the list, and every entry with the uid
        // is removed, including duplicates.
        val iterator = guardStatus?.guards?.iterator()
        if (iterator != null) {
            while (iterator.hasNext()) {
                if (iterator.next().uid == uid) {
                    iterator.remove()
                }
            }
        }

        // 删除轨迹缓存
        if (guardedPathInfoByUid.containsKey(uid)) {
            guardedPathInfoByUid.remove(uid)
        }

        // 删除行程缓存
        if (guardedInfoByUid.containsKey(uid)) {
            guardedInfoByUid.remove(uid)
        }
    }

    private fun requestGuardStatus(): Observable<GuardStatusBean> {
        return ApiClient2.createService(ApiService::class.java).getGuardStatus().flatMap(Function<ApiResponse<GuardStatusBean>, Observable<GuardStatusBean>> { resp ->
            if (resp.data != null) {
                DaltaviaLog.verbose("GuardManager", "getGuardStatusFromNet success")
                synchronized(this@GuardManager) {
                    GuardManager.guardStatus = resp.data
                }
                // Only guardedBy[0] becomes the current trip; its expiry is recomputed and saved
                // under this user's uid, then the notification and location loop start.
                if (guardStatus!!.guardedBy != null && guardStatus!!.guardedBy!!.size > 0) {
                    startGuard = GuardStatusBean.fromGuarded(guardStatus!!.guardedBy!![0] as GuardStatusBean.Guarded)
                    startGuard?.refreshExpireAt()
                    saveGuardFinishTime(LoginManager.getUid(), startGuard?.expireAt!!)
                    showGuardNotification()
                    startGuardLocationUpdate()
                }
            }
            Observable.just(resp.data)
        })
    }

    private fun saveGuardFinishTime(uid: String, finishTime: Long) {
        DaltaviaLog.verbose("GuardManager", "saveGuardFinishTime uid = $uid , finishTime = $finishTime")
        finishTimeByUid[uid] = finishTime
    }

    /**
     * Returns 0 when no time was saved for the uid.
     */
    fun getGuardFinishTime(uid: String): Long {
        var time: Long = 0
        if (finishTimeByUid.containsKey(uid)) {
            val delegate = finishTimeByUid[uid]
            time = (if (delegate != null) delegate!! else 0).toLong()
        }
        return time
    }

    @Synchronized
    fun getCachedGuardedInfo(uid: String): TrackInfo? {
        return guardedInfoByUid[uid]
    }

    @Synchronized
    fun stopGuardLocationUpdate() {
        DaltaviaLog.debug("GuardManager", "stopGuardLocationUpdate")
        // Removing the queued GUARD_CHECK messages ends the loop, because each check reschedules
        // itself only when it runs.
        handler.removeMessages(GUARD_CHECK)
    }

    @Synchronized
    private fun startGuardLocationUpdate() {
        stopGuardLocationUpdate()
        // The first check runs at once rather than after an interval.
        handler.sendEmptyMessage(GUARD_CHECK)
        DaltaviaLog.debug("GuardManager", "startGuardLocationUpdate")
    }

    private val EmergencyContactLogger = Consumer<GuardInfo> { info ->
        DaltaviaLog.verbose("GuardManager", "initEmergencyContactInfo Success")
    }

    private val ErrorLogger = Consumer<Throwable> { throwable ->
        DaltaviaLog.logException("GuardManager", throwable)
    }

    /**
     * For each successful start, in order: store the trip, recompute its expiry, start the
     * location loop, make it the only guardedBy entry, then show the notification.
     */
    private val StartGuardMapper = Function<ApiResponse<StartGuardBean>, StartGuardBean> { resp ->
        startGuard = resp.data
        startGuard?.refreshExpireAt()
        startGuardLocationUpdate()
        beginSos()
        showGuardNotification()
        resp.data as StartGuardBean
    }

    /**
     * 当启动监护失败时，主动获取一次行程
     */
    private val StartGuardErrorHandler = Function<Throwable, Observable<StartGuardBean>> { throwable ->
        DaltaviaLog.debug("GuardManager", "startGuardMode failed $throwable")
        val result = ErrorHandler.parseHttpError(throwable)
        // On CODE_1303 the status is fetched and the trip that requestGuardStatus set from
        // guardedBy[0] is returned; any other error is passed on unchanged.
        if (result != null && result.status == ApiResponse.CODE_1303) {
            requestGuardStatus().map(Function<GuardStatusBean, StartGuardBean> {
                DaltaviaLog.debug("GuardManager", "startGuardMode getGuardStatusFromNet success")
                startGuard!!
            })
        } else
            Observable.error<StartGuardBean>(throwable)
    }


    /**
     * Marks init SUCCESS, stores the status under the lock, then notifies listeners through the
     * handler.
     */
    private val GuardStatusInitSuccess = Consumer<GuardStatusBean> { resp ->
        initStatus = InitStatus.SUCCESS
        synchronized(this@GuardManager) {
            guardStatus = resp
        }
        notifyStatusChanged()
        DaltaviaLog.verbose("GuardManager", "initGuardStatus Success")
    }

    private val InitFailureHandler = Consumer<Throwable> { t ->
        DaltaviaLog.logException("GuardManager", t)
        // FAILED is the only state in which networkListener retries on reconnect.
        initStatus = InitStatus.FAILED
    }

    private val EmergencyContactApplier = Function<GuardInfo, GuardInfo> { guardInfo ->
        synchronized(this@GuardManager) {
            emergencyContact = guardInfo
        }
        guardInfo
    }

    private val SendSosMapper = Function<ApiResponse<SendSosResult>, ApiResponse<SendSosResult>> { resp ->
        sosSending = true
        // The flag is also saved under send_guard_sos; beginSos writes false there when a new trip
        // starts.
        PrefsManager.putBoolean("send_guard_sos", true)
        // Starts GuardedService with its own command value, then passes the server's sosId to SOS
        // listeners.
        val service = Intent(StartupGate.getInstance().context, GuardedService::class.java)
        service.putExtra("intent_command", 3)
        StartupGate.getInstance().context.startService(service)
        notifySosListeners(resp.data?.sosId)
        resp
    }

    private val GuardStatusNotifier = Runnable {
        // Each listener gets the whole status before the next listener starts.
        for (listener in guardListeners) {

            // 有监护关系和行程都执行通知
            // 被我守护的人
            val guards = guardStatus?.guards
            if (guards != null) {
                for (guard in guards) {
                    listener(guard, null)
                }
            }
            // 守护我的人
            val guardedBys = guardStatus?.guardedBy
            if (guardedBys != null) {
                for (guardedBy in guardedBys) {
                    listener(null, guardedBy)
                }
            }

            // 无监护关系或无行程时, 通知一次
            if (guardStatus == null ||
                    (guardStatus?.guards?.size ?: 0) == 0 ||
                    (guardStatus?.guardedBy?.size ?: 0) == 0) {
                // The fallback call happens when either list is empty, not only both: two guards
                // and no guardedBy give three calls, two (guard, null) and one (null, null).
                listener(null, null)
            }
        }
    }

    private val GuardStatusNotifierForSos = Runnable {
        for (listener in guardListeners) {
            // Only the current trip is sent, converted to a display bean.
            listener(null, StartGuardBean.toDisplayBean(startGuard))
        }
    }

    private val StopGuardMapper = Function<ApiResponse<GuardStopResult>, ApiResponse<GuardStopResult>> { resp ->
        DaltaviaLog.verbose("GuardManager", "stopGuard success")
        // After the server confirms the stop, this user's trip state is torn down under their own
        // uid.
        notifyGuardRemoved(true, LoginManager.getUid())
        resp
    }

    private val SendSosErrorHandler = Consumer<Throwable> { throwable ->
        val result = ErrorHandler.parseHttpError(throwable)
        // The same CODE_1305 handling as fetchGuardedInfo, but for this user's own trip, with
        // removeAll true.
        if (result != null && result.status == ApiResponse.CODE_1305)
            notifyGuardRemoved(true, LoginManager.getUid())
    }


    @Synchronized
    private fun showGuardNotification() {
        DaltaviaLog.verbose("GuardManager", "guard showNotification")
        // The service is started again on each trip start or status fetch; hideGuardNotification
        // stops the same service.
        val service = Intent(StartupGate.getInstance().context, GuardedService::class.java)
        service.putExtra("intent_command", 1)
        StartupGate.getInstance().context.startService(service)
    }

    fun hideGuardNotification() {
        val service = Intent(StartupGate.getInstance().context, GuardedService::class.java)
        service.putExtra("intent_command", 2)
        StartupGate.getInstance().context.stopService(service)
    }

    fun notifyStatusChanged() {
        // Posting keeps GuardStatusNotifier on the main thread, whatever thread changed the
        // status.
        handler.post(GuardStatusNotifier)
    }

    private fun notifySosListeners(sosId: String?) {
        handler.post { for (listener in sosListeners) { listener(sosId) } }
    }

    fun getStartGuard(): StartGuardBean? {
        return startGuard
    }

    class MainHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Any other what value falls through to the default Handler handling.
                101 -> updateLocationPeriodically()
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Only initGuard, GuardStatusInitSuccess and InitFailureHandler change the value.
     */
    enum class InitStatus {
        INIT, // 初始化
        INITING, // 初始化中
        SUCCESS, // 初始化成功
        FAILED           // 初始化失败
    }

    /**
     * Only the name is used: startGuardMode2 sends it as the request's type string.
     */
    enum class GuardType {
        OTHER,
        TAXI, // 打车
        STRANGER,
        WALKALONE // 独自行走
    }
}
