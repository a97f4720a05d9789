/*
 * Keeps the device's own location and a cache of friends' locations, using the Tencent location
 * SDK for the device and the server API or pushes for friends. Locate tasks wait in queues:
 * periodic LocationSetting tasks, one FrequentSingleLocate task, and a plain single locate.
 * startLocateIfNeed starts the highest-priority task whenever no SDK manager is active, and
 * destroyLocationService ends the session, cancels its timers and immediately tries the next task.
 * Every accepted own fix passes through handleLocationChanged, and every friend fix through
 * applyFriendLocation, which keeps the raw map and the offset-adjusted map in step. A foreground
 * interval timer or a background alarm drives updateFriendLocationsIfNeed, which batches per-scene
 * requests, queues them while one request is in flight, and marks uids that should wait for a push
 * instead.
 */
package com.here.chat.logic.manager

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.FrequentSingleLocate
import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.FriendLocationResp
import com.here.chat.common.hereapi.bean.BaseLocation as LocationBean
import com.here.chat.common.hereapi.bean.BaseLocation.Address2
import com.here.chat.common.hereapi.bean.LocationConfig
import com.here.chat.common.hereapi.bean.LocationSetting
import com.here.chat.common.hereapi.bean.LocationType
import com.here.chat.common.hereapi.bean.SomeFriendsLocationBySceneReq
import com.here.chat.common.hereapi.bean.UserProfileReq
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.StartupGate
import com.here.chat.common.support.NetworkMonitor
import com.here.chat.common.text.CryptoUtils
import com.here.chat.common.text.PrefUtils
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.ConfigManager.LocScene
import com.here.chat.logic.manager.LocationStatHelper.LocateStatusStatData
import com.here.chat.logic.manager.LocationStatHelper.LocateStepStatData
import com.here.chat.util.selectKth
import com.daltavia.utils.FileUtils
import com.daltavia.utils.Md5Utils
import com.daltavia.utils.DaltaviaLog
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.LinkedList
import java.util.concurrent.TimeUnit

/**
 * The object keeps a Context in appContext for the life of the process, and lint's static-leak
 * warning is suppressed for that. setContext must run before any session starts, because
 * startLocateByFrequency reads the lateinit field.
 */
@SuppressLint("StaticFieldLeak")
object LocationManager2 {
    /**
     * initLocate registers this with InitManager. true restarts the 30 s foreground timer and
     * queues a single locate task; false cancels the timer and schedules the background alarm
     * instead.
     */
    @JvmField
    val foregroundListener: (Boolean) -> Unit = { isForeground ->
        if (isForeground) {
            refreshForeground(LocationManager2)
        } else {
            switchToBackgroundPublic()
        }
    }
    /**
     * This listener is exposed through getServiceProvider so that it can be registered with
     * NetworkMonitor.
     */
    private val serviceProvider: NetworkMonitor.ConnectedListener = MyLocationRetryCallback()
    /**
     * IMSDKManager receives this in initLocate, and it is called with provider, status and time.
     * What it does depends on the type of the running task; when currentTask is null, neither
     * branch runs and nothing changes.
     */
    private val statusCallback: ((String, Int, Int) -> Unit) = { provider, status, time ->
        val locationConfig = getCurrentTask()
        if (locationConfig is LocationSetting) {
            DaltaviaLog.debug(TAG, "Location Status Cb , type = $provider , status = $status")
            // Periodic tasks are cleared before the session is destroyed, because
            // destroyLocationService calls startLocateIfNeed and would otherwise start the next
            // queued periodic task at once.
            clearFrequentTasks()
            tmpLocation?.let {
                // The buffered fix is promoted only if it came from the provider that reported the
                // status and is newer than the own location, so an older or foreign fix cannot
                // overwrite a newer one.
                if (provider == it.provider) {
                    if (myLocation == null || myLocation!!.time < it.time) {
                        handleLocationChanged(it)
                        tmpLocation = null
                    }
                }
            }
            // singleTask is cleared, and singleLocatePending is reset by the next call. With the
            // periodic queue already empty, the restart inside destroyLocationService therefore
            // finds nothing to start.
            singleTask = null
            // For a LocationSetting task this only restarts the 120 s locate timeout, which the
            // next call cancels. The step that lasts is the reset of singleLocatePending.
            finishLocateServiceIfNeed()
            destroyLocationService()
            // This runs after destroyLocationService has set gpsStatus to -1, so the listener ends
            // up holding the status just reported.
            if (status != locationListener.gpsStatus) {
                locationListener.gpsStatus = status
            }
        } else if (locationConfig is FrequentSingleLocate) {
            DaltaviaLog.debug(TAG, "Single Task Location Status Cb , type = $provider , status = $status")
            // The buffered fix passes when its accuracy radius is within the task's
            // minLocationAccuracy. For example, a minimum of 100 accepts 65 and rejects 150.
            if (tmpLocation != null && isFrequentSingleAccord(locationConfig, tmpLocation!!)) {
                DaltaviaLog.debug(TAG, "Single Task Location Status Cb , location is ok")
                // enabled marks the task as done. finishLocateServiceIfNeed then sees it, clears
                // singleTask and destroys the session.
                locationConfig.enabled = true
            } else {
                DaltaviaLog.debug(TAG, "Single Task Location Status Cb , type = $provider , status = $status")
                // Failure is flagged when there is no own fix, no buffered fix, or when the
                // buffered fix, too inaccurate to pass, is newer than the own fix.
                if (myLocation == null || tmpLocation == null || myLocation!!.time < tmpLocation!!.time) {
                    locateFailed = true
                }
            }
            finishLocateServiceIfNeed()
            // A done task was already destroyed by finishLocateServiceIfNeed. An unfinished one is
            // destroyed here, so in both cases the session ends.
            if (!locationConfig.enabled) {
                destroyLocationService()
            }
        }
    }
    /**
     * IMSDKManager receives this in initLocate. On the main thread it fills the chat item's
     * location text and type from the cached offset location, and leaves the item untouched when
     * the uid has no entry. Levels above 3 are shifted down by two and filtered: level 5 becomes
     * formatAddress(3, true), which gives "city district". Level 3 or below is passed through
     * unfiltered: level 3 gives "district street town-or-locality".
     */
    private val friendLocationCallback: (String, ChatAdapterItem) -> Unit = { id, type ->
        mainHandler.post {
            getFriendLocation(id)?.let {
                val addressLevel = type.addressLevel
                val formatAddress: String
                val level = type.addressLevel
                if (level - 3 > 0) {
                    formatAddress = formatAddress(addressLevel - 2, it.address, true)
                } else {
                    formatAddress = formatAddress(addressLevel, it.address, false)
                }
                DaltaviaLog.debug(TAG, "friendLocationCb, format address = $formatAddress")
                type.locationText = formatAddress
                type.isLocationValid = true
                type.locationType = it.getLocationType()
            }
        }
    }

    /**
     * how long we should update location , in millisecond, default is 30s
     */
    private var updateInterval = 30000L
    /**
     * my location
     */
    private var myLocation: LocationBean? = null
    /**
     * This map holds the copies that LocationOffsetHelper derives from friendLocationMap. Every
     * reader here (getFriendLocation, containsFriendLocation, getFriendLocationList) uses this
     * map, not the raw one.
     */
    private val friendLocationOffsetMap = HashMap<String, FriendLocation>()
    /**
     * This map holds friend locations as received, keyed by uid. applyFriendLocation and
     * updateFriendLocationByCache write to it, and its values are handed on after each accepted
     * update.
     */
    private val friendLocationMap = HashMap<String, FriendLocation>()
    private lateinit var appContext: Context
    /**
     * setCurrentAddress replaces this only with a non-null address that has a nation or a
     * province, so an empty conversion result keeps the last good address.
     */
    @JvmStatic
    var currentAddress: Address2? = null
    /**
     * These addresses are keyed by uid and read through getFriendAddress and getFriendAddressMap.
     */
    @JvmStatic
    private val friendAddressMap = HashMap<String, Address2>()
    /**
     * listeners , call when new friend location coming
     */
    @JvmStatic
    private var friendAddedListeners = ArrayList<(FriendLocation) -> Unit>()
    /**
     * reportMyLocation calls these with each own fix, on the caller's thread.
     * addLocationUpdateListener skips a function instance that is already present.
     */
    private var locationUpdateListeners = ArrayList<(Location) -> Unit>()
    /**
     * This is the foreground friend-refresh interval. It is disposed on switching to background
     * and replaced by startUpdateLocTimer.
     */
    private var locationTimer: Disposable? = null
    /**
     * This is non-null exactly while a location session runs. startLocateIfNeed uses it as the
     * busy flag, so only one session exists at a time.
     */
    private var locationManager: TencentLocationManager? = null
    private val gson = Gson()
    /**
     * startLocateByFrequency clears this at the start of every session, and timeouts or failed
     * single tasks set it.
     */
    private var locateFailed = false
    @JvmStatic
    private val friendLocationCache = LocationOffsetHelper()
    /**
     * setMapScene replaces this as a whole: scene to uids, with fuzzy friends always filed under
     * SCENE_FUZZY_MODE_UNSELECT. updateFriendLocationsIfNeed uses it for friends who are not in a
     * chat.
     */
    private val sceneUidsMap = HashMap<LocScene, ArrayList<String>>()
    /**
     * These requests arrived while another request was in flight. handleWaitRequestList merges
     * them per uid and clears the list.
     */
    private val waitRequestList = LinkedList<SomeFriendsLocationBySceneReq>()
    /**
     * This maps a uid to the server time at which waiting for a pushed location began.
     * shouldRequestLocation skips the uid until ConfigManager.getWaitPushTimeout has passed, and
     * removeWaitPushUid drops it when a push arrives.
     */
    private val waitPushTimes = HashMap<String, Long>()
    /**
     * This is the friend request in flight. null or disposed means idle, and
     * clearRequestDisposable sets it to null.
     */
    private var requestDisposable: Disposable? = null
    /**
     * This is the lowest-priority start reason in startLocateIfNeed. finishLocateServiceIfNeed and
     * clearTaskAndDestroy reset it.
     */
    private var singleLocatePending = false
    /**
     * This is true only while a plain single locate (no task) runs, so that
     * finishLocateServiceIfNeed ends that session after the first fix.
     */
    private var singleLocateFlag = false
    /**
     * These are pending periodic tasks. startLocateIfNeed replaces the list with a filtered copy
     * that drops tasks whose lastUpdated is not after the server time.
     */
    private var frequentTasks: MutableList<LocationSetting> = ArrayList()
    /**
     * Only one single task is kept. A later setSingleTask replaces one that has not started yet.
     */
    private var singleTask: FrequentSingleLocate? = null
    /**
     * This holds the most accurate fix buffered so far by saveTmpLocationIfNeed. A status callback
     * or a timeout promotes it to the own location.
     */
    private var tmpLocation: TencentLocation? = null
    /**
     * The locate timeout always runs for 120 s. The frequent timeout below runs for the task's
     * remaining time or duration. Both are delivered to LocateTimeoutConsumer.
     */
    private var locateTimeoutDisposable: Disposable? = null
    private var frequentTimeoutDisposable: Disposable? = null
    /**
     * This is the task of the running session. It is null when idle or during a plain single
     * locate, and destroyLocationService resets it.
     */
    private var currentTask: LocationConfig? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This statistics record is opened only for LocationSetting sessions. destroyLocationService
     * closes it with its duration and hands it to statsReporter.
     */
    private var locationStatus: LocateStatusStatData? = null
    private val statsReporter = LocationStatHelper()
    /**
     * This one handler instance is passed to the SDK for every session and removed on destroy. Its
     * gpsStatus is -1 while no session runs.
     */
    private val locationListener = TencentLocationHandler()
    /**
     * This is called with (uid, true) when a request for the uid starts, and with (uid, false)
     * when its refresh ends. The refresh ends on a fresh enough response, a push, or a request
     * error.
     */
    private var friendUpdateListener: ((String, Boolean) -> Unit)? = null
    /**
     * This is called with the SDK's city name and the converted address after every handled own
     * fix.
     */
    @JvmStatic
    private var cityCallback: ((String?, Address2) -> Unit)? = null

    /**
     * This sets the in-memory location only. Unlike reportMyLocation, it does not cache, report or
     * notify listeners.
     */
    @JvmStatic
    fun setMyLocation(location: LocationBean) {
        myLocation = location
    }

    /**
     * Friend locations are refreshed first. A single locate task is then queued when there is no
     * own fix or the fix is more than 60 s old: a fix 61000 ms old starts one, and a fix 59000 ms
     * old does not.
     */
    @JvmStatic
    fun locateIfNeeded(locationManager2: LocationManager2) {
        locationManager2.updateFriendLocationsIfNeed()
        val location = myLocation
        if (location == null || System.currentTimeMillis() - location.time > 60000) {
            DaltaviaLog.debug(TAG, "start locate me by time = 60000")
            locationManager2.setSingleTask(FrequentSingleLocate())
        }
    }

    /**
     * This runs in the request's map step, so it runs on the io scheduler before results reach the
     * main thread. It records the request duration as step 1, then applies each returned location
     * and decides whether that uid should wait for a push. Requested uids with no location in the
     * response are stamped in waitPushTimes, so shouldRequestLocation skips them until the wait
     * times out.
     */
    @JvmStatic
    fun handleFriendLocationResp(locationManager2: LocationManager2, startTime: Long, resp: ApiResponse<*>, requestList: ArrayList<SomeFriendsLocationBySceneReq>) {
        val statData = LocateStepStatData()
        statData.startTime = startTime
        statData.duration = System.currentTimeMillis() - startTime
        statData.step = 1
        statsReporter.addStepData(statData)
        DaltaviaLog.debug(TAG, "do Request location resp =============>")
        // This maps each requested uid to its scene type. If a uid was requested under two scenes,
        // the later entry wins.
        var restReqMap = HashMap<String, Int>()
        requestList.forEach({
            restReqMap[it.uid] = it.sceneType
        })
        // When the response has no data, no location is applied, and every requested uid falls
        // through to the waiting stamp below.
        val friendLocations = resp.data as FriendLocationResp?
        friendLocations?.locations?.forEach { location ->
            DaltaviaLog.info(TAG, "doRequestIfNeed friend resp : ${location.uid},location:${location.latitude},${location.longitude} locationType: ${location.getLocationType()} ")
            waitPushIfNeed(location.time, resp.timestamp, location.uid, restReqMap.get(location.uid))
            val sceneType = restReqMap.get(location.uid) ?: -1
            val scene = LocScene.fromType(sceneType)
            statsReporter.addFreshData(location.uid, scene, ApiClient2.getServerTime() - location.time)
            // Returned uids are removed from the map, so only uids missing from the response are
            // left for the loop below.
            restReqMap.remove(location.uid)
            applyFriendLocation(location)
        }
        statsReporter.saveFreshDataIfChanged()
        // Locking the object instance uses the same monitor as the @Synchronized methods that read
        // and change waitPushTimes.
        synchronized(locationManager2) {
            restReqMap.entries.forEach { entry ->
                DaltaviaLog.info(TAG, "doRequestIfNeed friend  uid = $entry\uff0c loc is null")
                waitPushTimes[entry.key] = ApiClient2.getServerTime()
            }
        }
    }

    /**
     * This is the public entry into applyFriendLocation, with its newer-or-privacy-changed
     * acceptance rule.
     */
    @JvmStatic
    fun updateFriendLocation(locationManager2: LocationManager2, location: FriendLocation) {
        locationManager2.applyFriendLocation(location)
    }

    /**
     * This hands an SDK fix straight to handleLocationChanged, skipping the accuracy buffering in
     * tmpLocation.
     */
    @JvmStatic
    fun onLocationChanged(locationManager2: LocationManager2, location: TencentLocation) {
        locationManager2.handleLocationChanged(location)
    }

    /**
     * Cached entries overwrite the raw map without any time comparison, and empty uids are
     * skipped. The offset map is then recomputed from the whole raw map. No listener is notified
     * and nothing is written back.
     */
    @JvmStatic
    fun updateFriendLocationByCache(locationManager2: LocationManager2, locations: List<FriendLocation>) {
        if (!locations.isNullOrEmpty()) {
            synchronized(locationManager2) {
                locations.filter {
                    !TextUtils.isEmpty(it.uid)
                }.forEach {
                    friendLocationMap.put(it.uid, it)
                }
            }
            friendLocationCache.updateLocation(friendLocationMap, friendLocationOffsetMap)
            DaltaviaLog.debug(TAG, "updateFriendLocationByCache friendLocationMap = ${friendLocationMap.size}" +
                    ". friendLocationOffsetMap = ${friendLocationOffsetMap.size} ")
        }
    }

    /**
     * The fix with the smaller or equal accuracy radius is kept, so ties go to the newer fix. With
     * 50 m buffered, a 30 m fix replaces it and an 80 m fix is dropped.
     */
    @JvmStatic
    fun saveTmpLocationIfNeed(location: TencentLocation) {
        if (tmpLocation == null || tmpLocation!!.accuracy >= location.accuracy) {
            DaltaviaLog.debug(TAG, "saveTmpLocationIfNeed old = $tmpLocation , new = $location ")
            tmpLocation = location
        }
    }

    @JvmStatic
    fun isFrequentSingleAccord(task: FrequentSingleLocate, location: TencentLocation): Boolean {
        DaltaviaLog.debug(TAG, "isFrequentSingleAccord , now location acc =  ${location.accuracy}")
        return task.minLocationAccuracy >= location.accuracy
    }

    /**
     * Both timers are cancelled and the buffered fix is promoted if it is newer than the own
     * location. Then the session is destroyed, which starts the next queued task. Failure is
     * flagged only if no own fix exists even after the promotion.
     */
    @JvmStatic
    fun onLocateTimeout(locationManager2: LocationManager2) {
        locateTimeoutDisposable?.dispose()
        frequentTimeoutDisposable?.dispose()
        locateTimeoutDisposable = null
        frequentTimeoutDisposable = null
        // This lambda parameter shadows the field, so the field is cleared through the explicit
        // receiver below.
        tmpLocation?.let { tmpLocation ->
            if (myLocation == null || myLocation!!.time < tmpLocation.time) {
                locationManager2.handleLocationChanged(tmpLocation)
                locationManager2.tmpLocation  = null
            }
        }
        locationManager2.destroyLocationService()
        if (myLocation == null) {
            DaltaviaLog.error(TAG, " Locate timeout , but my location is null")
            locateFailed = true
        }
    }

    /**
     * Pending single work is dropped first. The restart inside destroyLocationService can then
     * only pick up periodic tasks.
     */
    @JvmStatic
    fun clearTaskAndDestroy(locationManager2: LocationManager2) {
        DaltaviaLog.debug(TAG, "clearTaskAndDestroyLocateServer")
        singleTask = null
        singleLocatePending = false
        singleLocateFlag = false
        locationManager2.destroyLocationService()
    }

    @JvmStatic
    fun refreshForeground( locationManager2: LocationManager2 ) {
        locationManager2.switchToForeground()
    }

    /**
     * This returns the live list, not a copy, so changes through it affect the listeners.
     */
    @JvmStatic
    fun getFriendAddedListeners(  ): ArrayList<(FriendLocation) -> Unit> {
        return friendAddedListeners
    }

    /**
     * This reads the encrypted preference copy, not the in-memory myLocation.
     */
    @JvmStatic
    fun getCachedLocation(  ): LocationBean? {
        return loadCachedLocation()
    }

    /**
     * Every call reads and decrypts the per-user cache file again.
     */
    @JvmStatic
    fun getCachedFriendLocations(  ): List<FriendLocation> {
        return loadFriendLocations()
    }

    @JvmStatic
    fun getFriendLocationOffsetMap(  ): HashMap<String, FriendLocation> {
        // This returns the live offset map, which callers read without the object lock.
        return friendLocationOffsetMap
    }

    @JvmStatic
    fun getLocationStats(  ): LocationStatHelper {
        return statsReporter
    }

    @JvmStatic
    fun getGson(  ): Gson {
        return gson
    }

    /**
     * This is true after a timeout with no own fix or a single task that failed. It is cleared
     * when the next session starts.
     */
    @Synchronized
    fun isLocateFailed(  ): Boolean {
        return locateFailed
    }

    @Synchronized
    fun getFriendAddress( uid: String ): Address2? {
        return friendAddressMap[uid]
    }

    @JvmStatic
    fun getFriendAddressMap(  ): HashMap<String, Address2> {
        return friendAddressMap
    }

    /**
     * Detail level 6 gives nation and city, whatever filterDetail says. Level 5 gives province and
     * city when filtered, otherwise city, district and detail. Level 3 gives city and district
     * when filtered, otherwise district, street and detail. Level 4 and every other value give
     * city and district, plus detail when not filtered. Example: level 4, unfiltered, city X,
     * district Y, empty town, locality Z gives "X Y Z".
     */
    @JvmStatic
    fun formatAddress( detailLevel: Int, address: Address2, filterDetail: Boolean ): String {
        val str: String
        when ( detailLevel ) {
            5 -> if (filterDetail) {
                str = joinAddress(address.province, address.city)
            } else {
                str = joinAddress(address.city, address.district, getDetailAddress(address))
            }
            6 -> return joinAddress(address.nation, address.city)
            3 -> if (filterDetail) {
                str = joinAddress(address.city, address.district)
            } else {
                str = joinAddress(address.district, address.street, getDetailAddress(address))
            }
            4 -> {
                if ( filterDetail ) {
                    str = joinAddress(address.city, address.district)
                } else {
                    str = joinAddress(address.city, address.district, getDetailAddress(address))
                }
            }
            else -> if (filterDetail) {
                str = joinAddress(address.city, address.district)
            } else {
                str = joinAddress(address.city, address.district, getDetailAddress(address))
            }
        }
        return str
    }

    /**
     * A non-empty town is preferred, and locality is the fallback.
     */
    @JvmStatic
    private fun getDetailAddress( addressObj: Address2 ): String {
        return if ( ! TextUtils.isEmpty( addressObj.town ) ) {
            addressObj.town
        } else {
            addressObj.locality
        }
    }

    @JvmStatic
    fun flushStatistics() {
        statsReporter.reportAllStatData()
    }

    /**
     * The parts are joined with spaces, and empty parts are skipped, as is a part equal to the one
     * before it. ("X", "X", "Y") gives "X Y", and ("", "Y", "Z") gives "Y Z".
     */
    @JvmStatic
    private fun joinAddress(first: String, second: String, third: String = EMPTY_STRING): String {
        var addr = EMPTY_STRING;
        if (!TextUtils.isEmpty(first)) {
            addr += first;
        }
        if (!TextUtils.isEmpty(second) && first != second) {
            addr += " " + second;
        }
        if (!TextUtils.isEmpty(third) && second != third) {
            addr += " " + third;
        }
        return addr
    }

    /**
     * This emits whether the raw map already holds entries, and passes that flag on to
     * FriendLocationCacheFunction.
     */
    @JvmStatic
    fun loadFriendLocationsIfNeed(): Observable<Boolean> {
        return Observable.just(!friendLocationMap.isEmpty()).flatMap(FriendLocationCacheFunction.instance)
    }

    /**
     * The uid is dropped from both maps. waitPushTimes and the cache file are left unchanged.
     */
    @Synchronized
    fun removeFriendLocation( id: String ) {
        if ( friendLocationOffsetMap.containsKey( id ) ) {
            friendLocationOffsetMap.remove( id )
        }
        if ( friendLocationMap.containsKey( id ) ) {
            friendLocationMap.remove( id )
        }
    }

    /**
     * The lookup happens inside flatMap, so it runs at subscription time. It then emits the offset
     * location once, or completes empty.
     */
    @JvmStatic
    fun fetchFriendLocation(uid: String): Observable<FriendLocation> {
        return Observable.just(1).flatMap {
            val friendLocation = getFriendLocation(uid)
            if (friendLocation != null) {
                Observable.just(friendLocation)
            } else {
                Observable.empty<FriendLocation>()
            }
        }
    }

    @JvmStatic
    fun containsFriendLocation( uid: String ): Boolean {
        return friendLocationOffsetMap.containsKey( uid )
    }

    @Synchronized
    fun getFriendLocation( uid: String ): FriendLocation? {
        return friendLocationOffsetMap[ uid ]
    }

    @JvmStatic
    fun getMyLocation(  ): LocationBean? {
        return myLocation
    }

    /**
     * The result keeps only entries whose uid is still a friend and whose location type is not
     * INVALID.
     */
    @JvmStatic
    fun getFriendLocationList(  ): List<FriendLocation> {
        DaltaviaLog.debug( TAG, "getFriendLocationList friendLocationOffsetMap size = ${friendLocationOffsetMap.size}"
                + " , friendLocation size = ${friendLocationMap.size}" )
        return friendLocationOffsetMap.values.filter {
            FriendManager.isFriend( it.uid )
        }.filter {
            it.getLocationType() != LocationType.INVALID
        }.toList()
    }

    /**
     * This needs an own fix, because the !! throws otherwise. The robot's stored offsets are added
     * to the position RobotManager derives from the own fix. The result then goes through
     * applyFriendLocation and is accepted only if it is newer or its privacy mode changed. A uid
     * that is not in robotMap changes nothing.
     */
    @JvmStatic
    fun updateRobotLocation(uid: String) {
        val location = myLocation!!
        val robotLocation: FriendLocation? = if (!RobotManager.robotMap.containsKey(uid)) {
            null
        } else {
            val friendLocation = RobotManager.getRobotLocation(uid, location)
            friendLocation.latitude = friendLocation.latitude + RobotManager.robotMap[uid]!!.latitude
            friendLocation.longitude = friendLocation.longitude + RobotManager.robotMap[uid]!!.longitude
            DaltaviaLog.info("RobotManager", "location = ${location.latitude}x${location.longitude}")
            DaltaviaLog.info("RobotManager", "locationBean = ${friendLocation.latitude}x${friendLocation.longitude}")
            friendLocation
        }
        if (robotLocation != null) {
            applyFriendLocation(robotLocation)
        }
    }

    /**
     * An update is accepted for an unknown uid, for a time later than the stored offset entry, or
     * for a changed privacyMode, and empty uids are ignored. Stored time 1000 with incoming 900 is
     * rejected, unless the privacy mode differs.
     */
    @Synchronized
    private fun applyFriendLocation( friendLocation: FriendLocation ) {
        if ( ! TextUtils.isEmpty( friendLocation.uid ) ) {
            if ( ! friendLocationOffsetMap.containsKey( friendLocation.uid ) || friendLocationOffsetMap[ friendLocation.uid ]!!.time < friendLocation.time || friendLocationOffsetMap[ friendLocation.uid ]!!.privacyMode != friendLocation.privacyMode ) {
                friendLocationMap[ friendLocation.uid ] = friendLocation
                // Only this uid's offset entry is recomputed, so the other offset entries keep
                // their values.
                val locationMap = HashMap<String, FriendLocation>()
                locationMap[ friendLocation.uid ] = friendLocation
                friendLocationCache.updateLocation( locationMap, friendLocationOffsetMap )
                DaltaviaLog.debug( TAG, "update friend location , name = ${FriendManager.getFriendBean( friendLocation.uid )?.nickName}" +
                        " , time = ${friendLocation.time}" )
                // Listeners get the offset version. The raw one is a fallback if the helper
                // produced no entry.
                val notifyLoc = friendLocationOffsetMap[ friendLocation.uid ] ?: friendLocation
                mainHandler.post( ListenerNotifier( notifyLoc ) )
                // A snapshot list is taken so that the io-thread work does not iterate the live
                // map while it changes.
                val locations = friendLocationMap.values.toList()
                Observable.fromCallable(FriendListUpdateCallable(locations)).subscribeOn(Schedulers.io())
                        .subscribe(FriendListUpdateSuccessConsumer.instance, FriendListUpdateErrorConsumer.instance)
            } else {
                DaltaviaLog.debug( TAG, "location is not new,do not need update ! id = ${friendLocation.uid}," +
                        " time = ${friendLocation.time}, name = ${FriendManager.getFriendBean( friendLocation.uid )?.nickName}" )
            }
        }
    }

    /**
     * Each pushed location is applied, the uid's push wait is ended, and its freshness is recorded
     * with no scene. The statistics are saved once after the whole batch.
     */
    @Synchronized
    fun updateFriendLocationsByPush(friendLocations: List<FriendLocation>)  {

        if (friendLocations.isNotEmpty()) {
            friendLocations.forEach { location ->
                DaltaviaLog.debug( TAG, "update Friends Location By Push Msg , uid = ${location.uid}" + " , name =  ${FriendManager.getFriendBean( location .uid )?.nickName}" )
                applyFriendLocation(location)
                DaltaviaLog.debug( TAG, "updateFriendsLocByPushMsg remove Wait Uid = ${location.uid}" )
                removeWaitPushUid( location.uid )
                statsReporter.addFreshData( location.uid, null, ApiClient2.getServerTime() - location.time )
            }
            statsReporter.saveFreshDataIfChanged()
        }
    }

    /**
     * The listener is told (uid, false) only when the uid was actually waiting for a push.
     */
    @Synchronized
    fun removeWaitPushUid( uid: String ) {
        if ( waitPushTimes.containsKey( uid ) ) {
            waitPushTimes.remove( uid )
            friendUpdateListener?.invoke( uid, false )
        }
    }

    /**
     * The public currentAddress property already generates a JVM setter with this signature, so
     * this method needs a different JVM name.
     */
    @Synchronized
    @JvmName("applyCurrentAddress")
    private fun setCurrentAddress( addr: Address2? ) {
        if ( addr != null && ( ! TextUtils.isEmpty( addr.nation ) || ! TextUtils.isEmpty( addr.province ) ) ) {
            currentAddress = addr
        }
    }

    @Synchronized
    private fun reportUserProfile() {
        // Nothing is sent unless a user is logged in.
        if (LoginManager.isLoggedIn()) {
            ApiClient2.createService(ApiService::class.java).updateUserProfile(UserProfileReq.create())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ProfileUpdateSuccessConsumer.instance, ProfileUpdateErrorConsumer.instance)
        }
    }

    /**
     * myLocation is set first. The value is then written to the local cache on io and reported to
     * the server. Listeners are called synchronously on the caller's thread. The cached and the
     * reported values come from two separate conversions of the same fix.
     */
    @Synchronized
    private fun reportMyLocation(location: Location) {
        DaltaviaLog.info(TAG, "update my location: $location" )
        myLocation = LocationBean.fromLocation(location)
        Observable.fromCallable(LocalCacheWriteTask(myLocation!!)).subscribeOn(Schedulers.io())
                .subscribe(LocalSaveSuccessConsumer.instance, LocalSaveErrorConsumer.instance)
        val startReportTime = System.currentTimeMillis()
        DaltaviaLog.info(TAG, "need to report location now" )
        ApiClient2.createService(ApiService::class.java).reportLocation(LocationBean.fromLocation(location))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ReportSuccessConsumer(startReportTime), ReportErrorConsumer.instance)
        notifyLocationUpdate(location)
    }

    @JvmStatic
    private fun notifyLocationUpdate(location: Location) {
        for (listener in locationUpdateListeners) {
            listener?.invoke(location)
        }
    }

    /**
     * The SDK fix is copied into a platform Location. The address is updated before
     * reportMyLocation, so location listeners already see the new currentAddress. The city
     * callback runs last, after the profile report has been started.
     */
    private fun handleLocationChanged(mapLocation: TencentLocation) {
        val location = Location(mapLocation.provider)
        location.latitude = mapLocation.latitude
        location.longitude = mapLocation.longitude
        location.altitude = mapLocation.altitude
        location.accuracy = mapLocation.accuracy.toFloat()
        location.speed = mapLocation.speed
        location.bearing = mapLocation.bearing
        location.time = mapLocation.time
        val currentAddr = LocationConverter.toLocationInfo(mapLocation)
        DaltaviaLog.debug(TAG, "on my Location Changed $currentAddr")
        setCurrentAddress(currentAddr)
        reportMyLocation(location)
        reportUserProfile()
        if (!TextUtils.isEmpty(mapLocation.city)) {
            OfflineMapManager.setLocationCity(mapLocation.city)
        }
        cityCallback?.invoke(mapLocation.city, currentAddr)
    }

    /**
     * Callbacks are registered first, then the foreground or background mode is started. In the
     * foreground, switchToForeground already starts a single task. The second setSingleTask then
     * finds the manager busy and stays pending until that session ends. The return value is
     * myLocation as held now, which may still be null.
     */
    fun initLocate(): LocationBean? {
        InitManager.addForegroundListener(foregroundListener)
        IMSDKManager.setFriendLocationCallback(friendLocationCallback)
        IMSDKManager.setStatusCallback(statusCallback)
        if (InitManager.isForeground()) {
            switchToForeground()
        } else {
            switchToBackground()
        }
        DaltaviaLog.debug(TAG, "is first locate me, to do single Locate")
        setSingleTask(FrequentSingleLocate())
        return myLocation
    }

    /**
     * The task is queued and a session starts only if none is running.
     */
    @Synchronized
    fun addFrequentTask(frequent: LocationSetting) {
        frequentTasks.add(frequent)
        startLocateIfNeed()
    }

    fun locateMyLocationByNetWork(task: FrequentSingleLocate) = setSingleTask(task)

    /**
     * This replaces any pending single task, and a session starts only if none is running.
     */
    @Synchronized
    fun setSingleTask(task: FrequentSingleLocate) {
        singleTask = task
        startLocateIfNeed()
    }

    /**
     * When idle, expired periodic tasks are dropped: lastUpdated must be later than the server
     * time, so now+60000 is kept and now-1 is dropped. Priority then goes to the first result of
     * selectKth(1, FrequentTaskComparator), then to the pending single task, then to a plain
     * single locate. The chosen item is removed from its queue.
     */
    @Synchronized
    private fun startLocateIfNeed(  ) {
        DaltaviaLog.debug( TAG, "start Locate if need ")
        if ( locationManager != null ) {
            DaltaviaLog.debug( TAG, " location client is not null no need to start" )
        } else {
            frequentTasks = frequentTasks.filter {
                it.lastUpdated > ApiClient2.getServerTime()
            }.toMutableList()
            val task = frequentTasks.selectKth( 1, FrequentTaskComparator ).firstOrNull()
            if ( task != null ) {
                DaltaviaLog.debug( TAG, "start Locate , get frequent task , frequent = ${task.frequent}" )
                frequentTasks.remove( task )
                startLocateByFrequency( task )
                currentTask = task
            } else if ( singleTask != null ) {
                DaltaviaLog.debug( TAG, "start Locate , frequent single task" )
                startLocateByFrequency( singleTask )
                currentTask = singleTask
                singleTask = null
            } else if ( singleLocatePending ) {
                DaltaviaLog.debug( TAG, "start Locate , do single Locate" )
                startLocateByFrequency( null )
                singleLocatePending = false
                currentTask = null
            } else {
                DaltaviaLog.debug( TAG, "not need start locate me , task is null" )
            }
        }
    }

    /**
     * Three configurations exist. A LocationSetting with frequency > 0 gets that many seconds as
     * its interval, the 120 s locate timeout, and a frequent timeout of max(end - now, 5000): an
     * end 2000 ms away gives 5000, and 600000 ms away gives 600000. A FrequentSingleLocate gets
     * its frequency as interval and its duration as frequent timeout, with no locate timeout.
     * Anything else gets a 5 s interval, the single flag and the 120 s timeout.
     */
    @Synchronized
    private fun startLocateByFrequency( locationTask: LocationConfig? ) {
        DaltaviaLog.info( TAG, "start To Locate By Frequency , thread = " + Thread.currentThread() )
        locateFailed = false
        val locationOption = TencentLocationRequest.create().setAllowCache( true ).setAllowDirection( false ).setAllowGPS( true ).
                setRequestLevel( 3 )
        locationManager = TencentLocationManager.getInstance(appContext)
        if ( locationTask != null && locationTask is LocationSetting && locationTask.getFrequency() > 0 ) {
            singleLocateFlag = false
            locationOption.setInterval( locationTask.getFrequency() * 1000L )
            val remainTime = Math.max( locationTask.lastUpdated - ApiClient2.getServerTime(), 5000L )
            DaltaviaLog.debug( TAG, " start to locate by Frequency, is Frequency , time = $remainTime" )
            startLocateTimeoutCounter()
            startFrequentTimeoutCounter( remainTime )
        } else if ( locationTask != null && locationTask is FrequentSingleLocate ) {
            DaltaviaLog.debug( TAG, " start to locate by Frequency, is Frequency single , task = $locationTask" )
            singleLocateFlag = false
            locationOption.setInterval( locationTask.getFrequency() * 1000L )
            startFrequentTimeoutCounter( locationTask.getDuration() * 1000L )
        } else {
            locationOption.setInterval( 5000L )
            singleLocateFlag = true
            DaltaviaLog.debug( TAG, " start to locate by Frequency, is single" )
            startLocateTimeoutCounter()
        }
        // This also applies to a LocationSetting with frequency 0, which took the plain single
        // branch above.
        if ( locationTask != null && locationTask is LocationSetting ) {
            locationStatus = LocateStatusStatData( System.currentTimeMillis(), 0, 6 )
        }
        // SDK callbacks are delivered on the main looper.
        locationManager!!.requestLocationUpdates( locationOption, locationListener, Looper.getMainLooper() )
    }

    /**
     * Any running countdown is disposed first, so each call restarts a full 120 s countdown rather
     * than adding a second timer.
     */
    @Synchronized
    private fun startLocateTimeoutCounter() {
        DaltaviaLog.debug( TAG, "start Locate Time Out Counter , time = ${120 * 1000L}" )
        val timeoutDisposable = locateTimeoutDisposable
        if ( timeoutDisposable != null && ! timeoutDisposable.isDisposed ) {
            DaltaviaLog.debug( TAG, "locate Time Out Disposable is not null" )
            timeoutDisposable.dispose()
        }
        locateTimeoutDisposable = createTimeoutTimer( 120 * 1000L, TimeUnit.MILLISECONDS )
    }

    /**
     * This is a one-shot timer on io that delivers on the main thread. Both timeouts use the same
     * consumer instance.
     */
    @JvmStatic
    private fun createTimeoutTimer( time: Long,timeUnit: TimeUnit ): Disposable {
        return Observable.timer(time, timeUnit).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(LocateTimeoutConsumer.instance, LocateErrorConsumer.instance)
    }

    /**
     * Any running countdown is replaced, so only the most recent duration counts.
     */
    @Synchronized
    private fun startFrequentTimeoutCounter( time: Long ) {
        DaltaviaLog.debug( TAG, "start frequent Locate Time Out Counter , time = $time" )
        val frequentDisposable = frequentTimeoutDisposable
        if ( frequentDisposable != null && ! frequentDisposable.isDisposed ) {
            frequentDisposable.dispose()
        }
        frequentTimeoutDisposable = createTimeoutTimer( time, TimeUnit.MILLISECONDS )
    }

    @Synchronized
    private fun stopLocateTimeoutCounter() {
        DaltaviaLog.debug( TAG, "stop locate timeout counter" )
        locateTimeoutDisposable?.dispose()
        locateTimeoutDisposable = null
    }

    @Synchronized
    private fun stopFrequentTimeoutCounter() {
        DaltaviaLog.debug( TAG, "stopLocateTaskTimeoutCounter" )
        frequentTimeoutDisposable?.dispose()
        frequentTimeoutDisposable =  null
    }

    /**
     * The session is closed and its statistics record finished. Then startLocateIfNeed runs at
     * once, so a caller that wants no restart must clear the queues before calling this, as
     * statusCallback and clearTaskAndDestroy do.
     */
    @Synchronized
    fun destroyLocationService() {
        DaltaviaLog.debug( TAG, "destroy location service" )
        // The ended session's timeouts go with it, so they cannot later end the next session.
        stopLocateTimeoutCounter()
        stopFrequentTimeoutCounter()
        currentTask = null
        locationManager?.removeUpdates( locationListener )
        locationManager = null
        locationListener.gpsStatus = -1
        locationStatus?.let {
            it.duration = System.currentTimeMillis() - it.startTime
            DaltaviaLog.debug( TAG, "add location status data , duration = ${it.duration}" )
            statsReporter.addBackgroundData( it )
            locationStatus = null
        }
        startLocateIfNeed()
    }

    @Synchronized
    fun clearFrequentTasks() {
        DaltaviaLog.debug( TAG, "clear frequent task , type = wns" )
        frequentTasks.clear()
    }

    /**
     * The list is serialized with Gson, encrypted, and written to the current user's cache file.
     * An IOException is logged and swallowed.
     */
    @JvmStatic
    fun saveFriendLocations( locations: List<FriendLocation> ) {
        val locationStr = gson.toJson( locations )
        val cacheFile = getCacheFile( LoginManager.getUid() )
        try {
            FileUtils.writeFile( CryptoUtils.encrypt( locationStr ), cacheFile )
        } catch ( e: IOException ) {
            DaltaviaLog.logException( TAG, e )
        }
    }

    /**
     * A pending plain locate is always cancelled. A FrequentSingleLocate session ends only once
     * its task is enabled. A LocationSetting session only restarts its 120 s locate timeout. A
     * plain single locate ends after its first call.
     */
    @JvmStatic
    fun finishLocateServiceIfNeed() {
        singleLocatePending = false
        if ( currentTask is FrequentSingleLocate ) {
            val task = currentTask as FrequentSingleLocate?
            if ( task!!.enabled ) {
                DaltaviaLog.debug( TAG, "finishLocateServiceIfNeed FrequentSingleLocate task is finish" )
                stopLocateTimeoutCounter()
                singleTask = null
                stopFrequentTimeoutCounter()
                destroyLocationService()
            } else {
                DaltaviaLog.debug( TAG, "finishLocateServiceIfNeed task is not finish" )
            }
        } else if ( currentTask is LocationSetting ) {
            startLocateTimeoutCounter()
        } else if ( singleLocateFlag ) {
            DaltaviaLog.debug( TAG, "is single locate , need destroy location service" )
            stopLocateTimeoutCounter()
            singleLocateFlag = false
            destroyLocationService()
        }
    }

    /**
     * Duplicates are found by equality, which for Kotlin function values means the same instance.
     * Removal likewise needs the exact instance that was added.
     */
    @JvmStatic
    fun addFriendAddedListener( friendAddedListener: ((FriendLocation) -> Unit) ) {
        if ( ! friendAddedListeners.contains( friendAddedListener ) ) {
            friendAddedListeners.add( friendAddedListener )
        }
    }

    @JvmStatic
    fun removeFriendAddedListener( friendAddedListener: ((FriendLocation) -> Unit) ) {
        friendAddedListeners.remove( friendAddedListener )
    }

    @JvmStatic
    fun addLocationUpdateListener( locationUpdateListener: ((Location) -> Unit) ) {
        if ( ! locationUpdateListeners.contains( locationUpdateListener ) ) {
            locationUpdateListeners.add( locationUpdateListener )
        }
    }

    @JvmStatic
    fun removeLocationUpdateListener( locationUpdateListener: ((Location) -> Unit) ) {
        locationUpdateListeners.remove( locationUpdateListener )
    }

    /**
     * Every earlier scene assignment is replaced. Friends whose cached location is fuzzy go under
     * SCENE_FUZZY_MODE_UNSELECT and the rest under the given scene. Each age is recorded, and a
     * uid with no location counts from time 0. A refresh then runs immediately.
     */
    @Synchronized
    fun setMapScene(uids: ArrayList<String>, scene: LocScene) {
        DaltaviaLog.debug(TAG, "set current map scene and uids, uids =  $uids , scene =  $scene")
        sceneUidsMap.clear()
        val fuzzyUids = ArrayList<String>()
        val scenedUids = ArrayList<String>()
        fuzzyUids.clear()
        uids.forEach {
            val friendLocation = getFriendLocation(it)
            if (friendLocation != null && friendLocation.isFuzzy) {
                fuzzyUids.add(it)
                statsReporter.addFreshData(it, LocScene.SCENE_FUZZY_MODE_UNSELECT, ApiClient2.getServerTime() - (getFriendLocation(it)?.time ?: 0L))
            } else {
                scenedUids.add(it)
                statsReporter.addFreshData(it, scene, ApiClient2.getServerTime() - (getFriendLocation(it)?.time ?: 0L ))
            }
        }
        sceneUidsMap[LocScene.SCENE_FUZZY_MODE_UNSELECT] = fuzzyUids
        sceneUidsMap[scene] = scenedUids
        statsReporter.saveFreshDataIfChanged()
        updateFriendLocationsIfNeed()
    }

    /**
     * Only freshness statistics are recorded, and only while chatting with the uid. No request is
     * made.
     */
    fun updateChatFriendLocation(id: String) {
        if (ChatStateManager.isChatting(id)) {
            val friendLocation = getFriendLocation(id)
            if (friendLocation != null && friendLocation.isFuzzy) {
                statsReporter.addFreshData(id, LocScene.SCENE_FUZZY_MODE_SELECT, ApiClient2.getServerTime() - (getFriendLocation(id)?.time ?: 0L))
            } else {
                statsReporter.addFreshData(id, LocScene.SCENE_FRIEND_SELECT, ApiClient2.getServerTime() - (getFriendLocation(id)?.time ?: 0L))
            }
        }
    }

    /**
     * First the foreground timer is adjusted. Outside the chat scene, a friend-select tolerance
     * below the current interval sets the timer to that tolerance. In the chat scene, an interval
     * under 30 s goes back to 30 s. Then every eligible friend is checked: no location gets
     * SCENE_MAP_INIT, a chat partner uses fuzzy-select or friend-select tolerance, and others use
     * their scene lists.
     */
    @JvmStatic
    fun updateFriendLocationsIfNeed() {
        val friendLocTolerateTime = LocScene.SCENE_FRIEND_SELECT.tolerateTime
        if (InitManager.isForeground() && !ChatStateManager.isChatScene() && friendLocTolerateTime < updateInterval) {
            DaltaviaLog.debug(TAG, "change update frequency to chatting scene , time = $friendLocTolerateTime")
            startUpdateLocTimer(friendLocTolerateTime)
        } else if (InitManager.isForeground() && ChatStateManager.isChatScene() && updateInterval < 30 * 1000L) {
            DaltaviaLog.debug(TAG, "change update frequency to normal , time = 30000")
            startUpdateLocTimer(30 * 1000L)
        }
        val requestList = ArrayList<SomeFriendsLocationBySceneReq>()
        DaltaviaLog.debug(TAG, "update Friends Loc If Need ===============>")
        val friendsList = FriendManager.friendsCopy().filter {
            shouldRequestLocation(it.uid)
        }.toList()
        friendsList.forEach { friendIter ->
            val locBack = getFriendLocation(friendIter.uid)
            when {
                locBack == null -> requestList.add(SomeFriendsLocationBySceneReq(friendIter.uid, LocScene.SCENE_MAP_INIT.type))
                ChatStateManager.isChatting(friendIter.uid) -> {
                    DaltaviaLog.debug(TAG, "update chat friend , uid = ${friendIter.uid} , name = ${FriendManager.getFriendBean(friendIter.uid)?.nickName}")
                    when {
                        locBack.isFuzzy -> {
                            addRequestIfTimeout(locBack, requestList, LocScene.SCENE_FUZZY_MODE_SELECT)
                        }
                        else -> {
                            addRequestIfTimeout(locBack, requestList, LocScene.SCENE_FRIEND_SELECT)
                        }
                    }
                }
                // A uid listed under several scenes can be added once per matching scene. The
                // response handler keeps the last scene per uid.
                sceneUidsMap.isNotEmpty() -> {
                    for ((key, value) in sceneUidsMap.entries) {
                        if (value.contains(friendIter.uid)) {
                            addRequestIfTimeout(locBack, requestList, key)
                        }
                    }
                }
                else -> {}
            }
        }
        DaltaviaLog.debug(TAG, "update Friends Loc request List = $requestList")
        requestFriendLocations(requestList)
    }

    /**
     * a friend is requested only if it is not a robot and is not waiting for a pushed location
     */
    @JvmStatic
    private fun shouldRequestLocation(uid: String): Boolean {
        // A uid that has never waited uses 0, so its wait time is the whole server time and it is
        // never treated as waiting. With a 30000 ms timeout, a stamp from 10000 ms ago is skipped
        // and one from 40000 ms ago is eligible.
        val waitTime = ApiClient2.getServerTime() - (waitPushTimes[uid] ?: 0L)
        val isWaitingPush = waitTime <= ConfigManager.getWaitPushTimeout()
        return !TextUtils.isEmpty(uid) && !RobotManager.isRobotUid(uid) && !isWaitingPush
    }

    /**
     * The location's age is measured against the response timestamp, but the wait stamp uses
     * getServerTime. With tolerance 10000, an age of 14000 exceeds 13000 and starts waiting; an
     * age of 12000 reports the refresh as done. A null or unknown scene type does neither.
     */
    @Synchronized
    private fun waitPushIfNeed(locationTime: Long, serverTime: Long, uid: String, sceneType: Int?) {
        if (sceneType != null) {
            val scene = LocScene.fromType(sceneType)
            if (scene != null) {
                DaltaviaLog.debug(TAG, "waitPushIfNeed start =====================>")
                if (serverTime - locationTime > scene.tolerateTime + 3000L) {
                    DaltaviaLog.debug(TAG, "need add to wait Push msg ,( uid = $uid , name = ${FriendManager.getFriendBean(uid)?.nickName} ,type = $sceneType)")
                    waitPushTimes[uid] = ApiClient2.getServerTime()
                } else {
                    DaltaviaLog.debug(TAG, "do not need add to wait Push msg ,( uid = $uid , name = ${FriendManager.getFriendBean(uid)?.nickName},type = $sceneType)")
                    friendUpdateListener?.invoke(uid, false)
                }
                DaltaviaLog.debug(TAG, "waitPushIfNeed end =====================>")
            }
        }
    }

    /**
     * The comparison is strictly greater: with tolerance 10000, an age of exactly 10000 is not
     * requested and 10001 is.
     */
    @JvmStatic
    private fun addRequestIfTimeout(locBack: FriendLocation, requestList: ArrayList<SomeFriendsLocationBySceneReq>, scene: LocScene) {
        if ((ApiClient2.getServerTime() - locBack.time) > scene.tolerateTime) {
            DaltaviaLog.debug(TAG, "tolerate time is time out , need to request new location , uid = ${locBack.uid} , scene type = ${scene.type}")
            requestList.add(SomeFriendsLocationBySceneReq(locBack.uid, scene.type))
        } else {
            DaltaviaLog.debug(TAG, "tolerate time is eligibility, do not need request uid = ${locBack.uid} " + "name = ${FriendManager.getFriendBean(locBack.uid)?.nickName}, scene type = ${scene.type}")
        }
    }

    /**
     * This does nothing in the background. A non-positive time becomes 30 s, the previous timer
     * and the background alarm are cancelled, and the new interval's first tick comes one full
     * period after the start.
     */
    @JvmStatic
    private fun startUpdateLocTimer(time: Long) {
        DaltaviaLog.debug(TAG, "startUpdateLocTimerOnForeground")
        if (!InitManager.isForeground()) {
            DaltaviaLog.debug(TAG, "is work back ground,do not need start " + "Update Loc Timer OnForeground")
            return
        }
        updateInterval = if (time <= 0) 30 * 1000L else time
        locationTimer?.dispose()
        AlarmTaskManager.cancelUpdateLocationBackgroundTask(StartupGate.getInstance().context)
        locationTimer = Observable.interval( updateInterval, TimeUnit.MILLISECONDS ).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(UpdateTimeoutConsumer.instance, UpdateErrorConsumer.instance)
    }

    /**
     * The 30 s friend-refresh timer is restored and a single locate task is queued for the own
     * location.
     */
    private fun switchToForeground() {
        DaltaviaLog.info(TAG, "switch to  foreground ")
        startUpdateLocTimer(30 * 1000L)
        setSingleTask(FrequentSingleLocate())
    }

    @JvmStatic
    fun switchToBackgroundPublic() {
        switchToBackground()
    }

    /**
     * Only the friend-refresh timer is swapped for the background alarm. A location session that
     * is running is not stopped.
     */
    @JvmStatic
    private fun switchToBackground() {
        DaltaviaLog.info(TAG, "switch to  background refresh mine location mode and stop refresh friend location")
        DaltaviaLog.debug(TAG, "startUpdateLocTimerOnBackground")
        locationTimer?.dispose()
        AlarmTaskManager.scheduleUpdateLocationBackgroundTask(StartupGate.getInstance().context)
    }

    /**
     * Deferred requests are merged per uid, keeping the scene with the smallest tolerance: scenes
     * with 60000 and 10000 for one uid keep 10000. Unknown scene types are dropped. The queue is
     * cleared before waiting or robot uids are filtered out. Uids with no location use
     * SCENE_MAP_INIT, and the rest are requested only if stale.
     */
    @JvmStatic
    fun handleWaitRequestList() {
        DaltaviaLog.debug(TAG, "handleWaitRequestList =========>")
        val requestList = ArrayList<SomeFriendsLocationBySceneReq>()
        HashMap<String, LocScene>().let { map ->
            waitRequestList.forEach {
                val existScene = map[it.uid]
                val scene = LocScene.fromType(it.sceneType)
                if (scene != null && (existScene == null || (existScene.tolerateTime > scene.tolerateTime))) {
                    map[it.uid] = scene
                }
            }
            waitRequestList.clear()
            map.filter { shouldRequestLocation(it.key) }
        }.forEach { (uid, scene) ->
            val location = getFriendLocation(uid)
            if (location == null) {
                requestList.add(SomeFriendsLocationBySceneReq(uid, LocScene.SCENE_MAP_INIT.type))
            } else {
                addRequestIfTimeout(location, requestList, scene)
            }
        }
        DaltaviaLog.debug(TAG, "handleWaitRequestList $requestList")
        requestFriendLocations(requestList)
    }

    /**
     * Only one request is in flight at a time, and a batch arriving meanwhile goes to
     * waitRequestList. Each uid is reported as refreshing before the call. The response handler
     * runs in the map step. On error, the in-flight marker is cleared and every uid in the batch
     * is reported as finished.
     */
    @JvmStatic
    private fun requestFriendLocations( requestList: ArrayList<SomeFriendsLocationBySceneReq> ) {
        if ( requestList.isEmpty() ) {
            DaltaviaLog.debug( TAG, "do Request friend Location If Need, requestList isEmpty" )
        } else {
            val disposable = requestDisposable
            if ( disposable != null && ! disposable.isDisposed ) {
                DaltaviaLog.debug( TAG, "do Request friend Location, is requesting ,need add to request list to wait" )
                waitRequestList.addAll( requestList )
            } else {
                DaltaviaLog.debug( TAG, "do Request friend Location, requestList = $requestList" )
                requestList.forEach {
                    friendUpdateListener?.invoke( it.uid, true )
                }
                val startTime = System.currentTimeMillis()
                requestDisposable = ApiClient2.createService( ApiService::class.java ).getSomeFriendsLocationByScene( requestList ).map(
                    Function<ApiResponse<*>, Unit> { resp -> handleFriendLocationResp(LocationManager2, startTime, resp, requestList) }
                ).subscribeOn(
                        Schedulers.io()
                    ).observeOn(
                        AndroidSchedulers.mainThread()
                    ).subscribe(
                            FriendRequestDoneConsumer.instance,
                            Consumer<Throwable> { throwable ->
                                clearRequestDisposable()
                                DaltaviaLog.logException( TAG, throwable )
                                requestList.forEach {
                                    getFriendUpdateListener()?.invoke(it.uid, false)
                                }
                            } )
            }
        }
    }

    /**
     * This returns null when the preference is empty or when decryption or parsing throws.
     */
    @JvmStatic
    private fun loadCachedLocation(): LocationBean? {
        return try {
            val encryptedStr = PrefUtils.getString( "y_m_c_o_l" )
            if ( ! TextUtils.isEmpty( encryptedStr ) ) {
                gson.fromJson( CryptoUtils.decrypt( encryptedStr ), LocationBean::class.java )
            } else {
                null
            }
        } catch ( e: Exception ) {
            DaltaviaLog.logException( TAG, e )
            null
        }
    }

    @JvmStatic
    private fun getCacheFile( uid: String ): File {
        // The file lives in the app's files directory, and its name ends with the MD5 of the uid,
        // so each account has its own file.
        val cacheFile = StartupGate.getInstance().context.filesDir.toString() + File.separator + "nlo" + "-f" + "-" + Md5Utils.stringMd5( uid )
        DaltaviaLog.debug( TAG, "path $cacheFile" )
        return File( cacheFile )
    }

    /**
     * A missing file, empty content or any exception gives an empty list. Line breaks are stripped
     * before decryption and the JSON is parsed leniently. When parsing fails, the decrypted text
     * is logged.
     */
    @JvmStatic
    private fun loadFriendLocations(): List<FriendLocation> {
        val cacheFile = getCacheFile( LoginManager.getUid() )
        // The anonymous TypeToken subclass keeps the generic List<FriendLocation> type that
        // erasure would otherwise lose for Gson.
        val locationListType = object : TypeToken<List<FriendLocation>>() {

        }.type
        var friendLocationStr: String? = null
        if ( ! cacheFile.exists() ) {
            DaltaviaLog.debug( TAG, "$cacheFile -- not exists" )
            return ArrayList()
        } else {
            try {
                friendLocationStr = FileUtils.readFile( cacheFile )?.let {
                    CryptoUtils.decrypt( it.replace( "\n", "" ) )
                }
                if ( ! TextUtils.isEmpty( friendLocationStr ) ) {
                    val reader = JsonReader( StringReader( friendLocationStr!! ) )
                    reader.isLenient = true
                    return gson.fromJson( reader, locationListType ) ?: return ArrayList()
                }
            } catch ( e: Exception ) {
                DaltaviaLog.logException( TAG, e )
            }
            if ( ! TextUtils.isEmpty( friendLocationStr ) ) {
                DaltaviaLog.info( TAG, "friend location Str = $friendLocationStr" )
            }
            return ArrayList()
        }
    }

    @JvmStatic
    fun getStatsReporter(): LocationStatHelper {
        return statsReporter
    }

    @JvmStatic
    fun getFriendUpdateListener(): ((String, Boolean) -> Unit)? {
        return friendUpdateListener
    }

    @JvmStatic
    fun setFriendUpdateListener(listener: ((String, Boolean) -> Unit)?) {
        friendUpdateListener = listener
    }

    @JvmStatic
    fun setContext(context: Context) {
        this.appContext = context
    }

    @JvmStatic
    fun getContext(): Context {
        return appContext;
    }

    @JvmStatic
    fun getCurrentTask(): LocationConfig? {
        return currentTask
    }

    /**
     * This marks the request as idle without disposing it, so the next requestFriendLocations
     * starts a new request.
     */
    @JvmStatic
    fun clearRequestDisposable() {
        requestDisposable = null
    }

    @JvmStatic
    fun clearTmpLocation() {
        tmpLocation = null
    }

    @JvmStatic
    fun markLocateFailed() {
        locateFailed = true
    }

    @JvmStatic
    fun getServiceProvider(): NetworkMonitor.ConnectedListener {
        return serviceProvider
    }

    private const val TAG = "LocationManager"

    private const val EMPTY_STRING = ""
}
