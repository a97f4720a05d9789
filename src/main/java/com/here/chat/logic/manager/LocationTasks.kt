package com.here.chat.logic.manager

import com.google.gson.Gson
import com.here.chat.common.hereapi.bean.BaseLocation as LocationBean
import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.LocationSetting
import com.here.chat.common.support.NetworkMonitor
import com.here.chat.common.text.CryptoUtils
import com.here.chat.common.text.PrefUtils
import com.daltavia.utils.DaltaviaLog
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.concurrent.Callable

// The steps and callbacks of LocationManager2's locate, report and friend-location jobs.

private const val TAG = "LocationManager2"

/** Network back: locate again when the last fix is missing or old. */
class MyLocationRetryCallback : NetworkMonitor.ConnectedListener {
    override fun onConnected() = LocationManager2.locateIfNeeded(LocationManager2)
}

/**
 * Receives the location SDK's fixes: a single task keeps the most accurate fix until one meets its
 * accuracy bound; other sessions take each fix. Provider status changes go to the status callback.
 */
class TencentLocationHandler : TencentLocationListener {
    var gpsStatus: Int = -1

    override fun onLocationChanged(location: TencentLocation, error: Int, reason: String?) {
        if (error != 0) {
            DaltaviaLog.warn(TAG, "locate error $error $reason")
            return
        }
        val task = LocationManager2.getCurrentTask()
        if (task is com.here.chat.common.hereapi.bean.FrequentSingleLocate) {
            LocationManager2.saveTmpLocationIfNeed(location)
            if (!LocationManager2.isFrequentSingleAccord(task, location)) {
                return
            }
            task.enabled = true
            LocationManager2.clearTmpLocation()
        }
        LocationManager2.onLocationChanged(LocationManager2, location)
        LocationManager2.finishLocateServiceIfNeed()
    }

    override fun onStatusUpdate(name: String, status: Int, desc: String?) {
        IMSDKManager.getStatusCallback()?.invoke(name, status, 0)
    }
}

/** Loads the friend locations saved on disk unless the memory map already holds some. */
class FriendLocationCacheFunction private constructor() : Function<Boolean, ObservableSource<Boolean>> {
    companion object {
        val instance = FriendLocationCacheFunction()
    }

    override fun apply(cached: Boolean): ObservableSource<Boolean> = if (cached) Observable.just(true) else
        Observable.fromCallable {
            LocationManager2.updateFriendLocationByCache(LocationManager2, LocationManager2.getCachedFriendLocations())
            true
        }
}

class ListenerNotifier(private val location: FriendLocation) : Runnable {
    override fun run() = LocationManager2.getFriendAddedListeners().forEach { it(location) }
}

class FriendListUpdateCallable(private val locations: List<FriendLocation>) : Callable<Unit> {
    override fun call() = LocationManager2.saveFriendLocations(locations)
}

class LocalCacheWriteTask(private val location: LocationBean) : Callable<Unit> {
    override fun call() = PrefUtils.putString("y_m_c_o_l", CryptoUtils.encrypt(Gson().toJson(location)))
}

/** Logs the outcome of a background job under the given name. */
open class LogConsumer<T>(private val job: String) : Consumer<T> {
    override fun accept(t: T) {
        if (t is Throwable) DaltaviaLog.logException(TAG, t) else DaltaviaLog.debug(TAG, "$job done")
    }
}

object FriendListUpdateSuccessConsumer : LogConsumer<Unit>("save friend locations") { val instance = this }
object FriendListUpdateErrorConsumer : LogConsumer<Throwable>("save friend locations") { val instance = this }
object ProfileUpdateSuccessConsumer : LogConsumer<Any>("report profile") { val instance = this }
object ProfileUpdateErrorConsumer : LogConsumer<Throwable>("report profile") { val instance = this }
object LocalSaveSuccessConsumer : LogConsumer<Unit>("cache my location") { val instance = this }
object LocalSaveErrorConsumer : LogConsumer<Throwable>("cache my location") { val instance = this }
object ReportErrorConsumer : LogConsumer<Throwable>("report location") { val instance = this }
object LocateErrorConsumer : LogConsumer<Throwable>("locate timer") { val instance = this }
object UpdateErrorConsumer : LogConsumer<Throwable>("update timer") { val instance = this }

class ReportSuccessConsumer(private val startTime: Long) : Consumer<Any> {
    override fun accept(t: Any) = DaltaviaLog.debug(TAG, "report location done in ${System.currentTimeMillis() - startTime} ms")
}

/** The locate session got no usable fix in time. */
object LocateTimeoutConsumer : Consumer<Long> {
    val instance = this
    override fun accept(t: Long) = LocationManager2.onLocateTimeout(LocationManager2)
}

/** Foreground refresh tick: my location and the friends' locations when due. */
object UpdateTimeoutConsumer : Consumer<Long> {
    val instance = this
    override fun accept(t: Long) = LocationManager2.locateIfNeeded(LocationManager2)
}

/** A friend-location request finished: requests queued meanwhile go out now. */
object FriendRequestDoneConsumer : Consumer<Unit> {
    val instance = this
    override fun accept(t: Unit) {
        LocationManager2.clearRequestDisposable()
        LocationManager2.handleWaitRequestList()
    }
}

/** The most frequent setting (shortest interval) is served first. */
object FrequentTaskComparator : (LocationSetting, LocationSetting) -> Int {
    override fun invoke(lhs: LocationSetting, rhs: LocationSetting) = lhs.frequent - rhs.frequent
}
