/*
 * Holds location-scene tolerance times and polling intervals, and overrides them with values
 * fetched from the server. fetchConfig, guarded by requestStatus and the login state, subscribes
 * to the config request on the IO scheduler; ConfigResponseMapper writes the received values while
 * holding the ConfigManager lock. InitSuccessConsumer or InitFailureConsumer then sets the status
 * on the main thread. Reading any LocScene.tolerateTime calls fetchConfig, so a failed or
 * never-started request is retried lazily, while pullConfigFromServer, run by the periodic task
 * scheduled in init, clears SUCCESS to force a refresh.
 */
package com.here.chat.logic.manager

import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.support.StartupGate
import com.here.chat.common.support.ApiClient2
import com.here.chat.logic.login.LoginManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object ConfigManager {

    /**
     * Local defaults in milliseconds, copied into LocScene only by applyTolerateTimes; server
     * values go straight into LocScene and leave these fields unchanged. Example: 1000 * 60 * 30 =
     * 1,800,000 ms, which is 30 minutes.
     */
    private var mapInitTolerance: Long = 1000 * 60 * 30
    private var fuzzyUnselectTolerance: Long = 1000 * 60 * 30
    private var fuzzySelectTolerance: Long = 1000 * 60 * 5
    private var friendSelectTolerance: Long = 1000 * 60

    private var accurateScaleTolerance: Long = 1000 * 60 * 5
    private var mediumScaleTolerance: Long = 1000 * 60 * 15
    private var extensiveScaleTolerance: Long = 1000 * 60 * 30

    /**
     * Public intervals in milliseconds; the mapper replaces refreshInterval and retryInterval,
     * using 60 s and 180 s when the server omits them, and backoffInterval is set only here.
     */
    var refreshInterval: Long = 1000 * 60
    var retryInterval: Long = 1000 * 60 * 3
    var backoffInterval: Long = 1000 * 60 * 10

    /** How long a friend asked for but not answered is left to a pushed location before asking again. */
    fun getWaitPushTimeout() = backoffInterval

    /**
     * NONE before any request, INIT while one is in flight, then SUCCESS or FAILED once a consumer
     * has run.
     */
    var requestStatus = RequestStatus.NONE

    /**
     * The mapper applies the values as a side effect and emits only a placeholder object.
     */
    fun requestAppConfig(): Observable<Any> =
            ApiClient2.createService(ApiService::class.java)
                    .getAppConfig()
                    .map(ConfigResponseMapper)

    /**
     * Resets every scene to the local defaults; a later server response overwrites them again.
     */
    fun applyTolerateTimes() {
        LocScene.SCENE_MAP_INIT.tolerateTime = mapInitTolerance
        LocScene.SCENE_FUZZY_MODE_UNSELECT.tolerateTime = fuzzyUnselectTolerance
        LocScene.SCENE_FUZZY_MODE_SELECT.tolerateTime = fuzzySelectTolerance
        LocScene.SCENE_FRIEND_SELECT.tolerateTime = friendSelectTolerance

        LocScene.SCENE_SCALE_ACCURATE.tolerateTime = accurateScaleTolerance
        LocScene.SCENE_SCALE_MEDIUM.tolerateTime = mediumScaleTolerance
        LocScene.SCENE_SCALE_EXTENSIVE.tolerateTime = extensiveScaleTolerance
    }

    /**
     * StartupGate must already hold a context; scheduling the periodic update task is the only
     * work done here.
     */
    fun init() {
        val context = StartupGate.getInstance().context
        AlarmTaskManager.scheduleUpdateConfigTask(context)
    }

    /**
     * The periodic update (AlarmService): asks the server again even after a success; a request
     * still pending (INIT) is not doubled.
     */
    @Synchronized fun pullConfigFromServer() {
        if (requestStatus == RequestStatus.SUCCESS) requestStatus = RequestStatus.NONE
        fetchConfig()
    }

    @Synchronized fun fetchConfig() {
        // Does nothing while a result exists or a request is pending, and nothing while logged
        // out, so no request goes out before login.
        if (requestStatus != RequestStatus.SUCCESS && requestStatus != RequestStatus.INIT && LoginManager.isLoggedIn()) {
            // Set before subscribing, so that any other caller, including a tolerateTime getter,
            // sees INIT and returns without a second request.
            requestStatus = RequestStatus.INIT
            requestAppConfig()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(InitSuccessConsumer, InitFailureConsumer)
        }
    }

    /**
     * type is the number that the server sends as ConfigData.Scene.sceneType, and fromType maps
     * that number back to a scene.
     */
    enum class LocScene private constructor(val type: Int) {
        SCENE_MAP_INIT(1),
        SCENE_FUZZY_MODE_UNSELECT(2),
        SCENE_FUZZY_MODE_SELECT(3),
        SCENE_FRIEND_SELECT(4),
        SCENE_SCALE_ACCURATE(5),
        SCENE_SCALE_MEDIUM(6),
        SCENE_SCALE_EXTENSIVE(7);

        // Reading a tolerance starts the server config request if it has not succeeded yet
        var tolerateTime: Long = 0
            get() {
                ConfigManager.fetchConfig()
                return field
            }

        companion object {
            /**
             * Unknown numbers give null, so the mapper skips scenes it does not know.
             */
            fun fromType(scene: Int): LocScene? = when (scene) {
                SCENE_MAP_INIT.type -> SCENE_MAP_INIT
                SCENE_FUZZY_MODE_UNSELECT.type -> SCENE_FUZZY_MODE_UNSELECT
                SCENE_FUZZY_MODE_SELECT.type -> SCENE_FUZZY_MODE_SELECT
                SCENE_FRIEND_SELECT.type -> SCENE_FRIEND_SELECT
                SCENE_SCALE_ACCURATE.type -> SCENE_SCALE_ACCURATE
                SCENE_SCALE_MEDIUM.type -> SCENE_SCALE_MEDIUM
                SCENE_SCALE_EXTENSIVE.type -> SCENE_SCALE_EXTENSIVE
                else -> null
            }
        }
    }

    enum class RequestStatus {
        NONE,
        INIT,
        SUCCESS,
        FAILED
    }
}
