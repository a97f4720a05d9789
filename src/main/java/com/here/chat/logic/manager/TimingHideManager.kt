/*
 * Holds one timing-hide schedule in memory and decides whether the current moment falls inside its
 * hide window. initConfig fetches the schedule: ConfigResponseMapper stores the first timer on the
 * io thread, then InitSuccessConsumer marks it initialized and arms an alarm on the main thread.
 * uploadConfig replaces the stored schedule only in its success callback, then notifies the
 * listener and re-arms the alarm. scheduleHideAlarm keeps at most one pending alarm: at the window
 * end while hidden, at the window start otherwise. A single registered listener receives the
 * true/false hide state.
 */
package com.here.chat.logic.manager

import android.os.Handler
import android.os.Looper
import com.here.chat.R
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.PrivacyTimersData
import com.here.chat.common.hereapi.bean.PrivacyTimersResponse
import com.here.chat.common.hereapi.bean.TimingHideBean
import com.here.chat.common.support.StartupGate
import com.here.chat.common.support.ApiClient2
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

object TimingHideManager {

    private val TAG = "TimingHideManager"

    private val lock = Any()
    private var config: TimingHideBean? = null
    private var listener: ((Boolean) -> Unit)? = null

    /**
     * Blocks a second fetch while one is in flight; both consumers reset it, so a failed fetch can
     * be retried.
     */
    private var initing = false
    /**
     * Set only by a successful fetch, even one that returned no timers; nothing resets it.
     */
    private var initialized = false


    @Synchronized
    fun initConfig() {
        if (initing) {
            DaltaviaLog.debug(TAG, "is initing ,do not init again")
            return
        }
        initing = true

        val apiService = ApiClient2.createService(ApiService::class.java)
        // The mapper runs before the success consumer, so config is already stored when
        // scheduleHideAlarm reads it.
        apiService.getTimingHideConfig().map(ConfigResponseMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(InitSuccessConsumer, InitErrorConsumer)
    }

    /**
     * ensureInitialized only starts an async fetch, so an early call usually gets the disabled
     * Monday–Friday 21:30–08:00 default built below, which a later fetch overwrites.
     */
    fun getConfigSnapshot(): TimingHideBean {
        ensureInitialized()
        val current = synchronized(lock) { config }
        if (current == null) {
            val bean = TimingHideBean()
            bean.enabled = false
            bean.days = arrayListOf(1, 2, 3, 4, 5)
            bean.startTime = "21:30:00"
            bean.endTime = "08:00:00"
            bean.parseTimes()
            config = bean
            config!!.parseTimes()
            return config!!.copy()
        }
        return current.copy()
    }

    fun ensureInitialized() {
        if (initialized) {
            return
        }
        initConfig()
    }

    fun uploadConfig(config: TimingHideBean) {
        val timingHideConfigResponse = PrivacyTimersResponse()
        timingHideConfigResponse.privacyTimers = arrayListOf(config)
        ApiClient2.createService(ApiService::class.java)
            .setTimingHideConfig(timingHideConfigResponse)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data: ApiResponse<*> ->
                    DaltaviaLog.debug(TAG, "setTimingHideConfig success")
                    // The caller's object becomes the stored config, and createdAt is stamped with
                    // the upload time.
                    this.config = config
                    this.config!!.createdAt = System.currentTimeMillis()
                    notifyListener(isHideTime())
                    scheduleHideAlarm()
                }, SetConfigErrorConsumer
            )
    }


    fun isHideTime(): Boolean {
        if (config == null) {
            return false
        }
        if (!config!!.enabled) {
            return false
        }

        // With days listed, the window applies only on those days, using
        // getStartMillis/getEndMillis; with no days, the created-based getters are used instead.
        if (config!!.days != null && config!!.days!!.size > 0) {
            val calendar = Calendar.getInstance()
            // Calendar counts Sunday as 1; the config uses 1 = Monday ... 7 = Sunday
            var todayIndex = calendar[Calendar.DAY_OF_WEEK] - 1
            // Sunday gives 1 - 1 = 0, remapped to 7; Saturday gives 7 - 1 = 6.
            if (todayIndex == 0) {
                todayIndex = 7
            }
            DaltaviaLog.debug(TAG, "today dayOfWeek = $todayIndex , time = $calendar")
            if (!config!!.days!!.contains(todayIndex)) {
                return false
            }
            val startMillis: Long = config!!.getStartMillis()
            val endMillis: Long = config!!.getEndMillis()
            return isWithinRange(startMillis, endMillis)
        }
        val startMillis: Long = config!!.getStartMillisFromCreated()
        val endMillis: Long = config!!.getEndMillisFromCreated()
        return isWithinRange(startMillis, endMillis)
    }

    private fun isWithinRange(startMillis: Long, endMillis: Long): Boolean {
        val now = System.currentTimeMillis()
        // Start is inclusive and end exclusive: for start 1000 and end 2000, now = 1999 is inside
        // and now = 2000 is outside.
        return startMillis <= now && endMillis - 1L >= now
    }


    /**
     * Calls the listener synchronously only when the caller's hideTime matches isHideTime(); on a
     * mismatch, no callback is made, but the alarm is still re-armed.
     */
    fun notifyStateChanged(hideTime: Boolean) {
        if (isHideTime() && hideTime) {
            val current = listener
            if (current != null) {
                current.invoke(true)
            }
        } else if (!isHideTime() && !hideTime) {
            val current = listener
            if (current != null) {
                current.invoke(false)
            }
        }
        scheduleHideAlarm()
    }


    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    fun setListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }


    /**
     * Cancels pending alarms and drops the schedule, but initialized stays true, so
     * ensureInitialized will not fetch again.
     */
    fun clearConfig() {
        AlarmTaskManager.cancelBackgroundTasks(StartupGate.getInstance().context)
        config = null
    }

    /**
     * Reads listener when run, not when posted, so it reaches whichever listener is set at that
     * time, or nobody if none is set.
     */
    private class ListenerNotifyRunnable internal constructor(private val state: Boolean) : Runnable {
        override fun run() {
            val current = listener
            if (current != null) {
                current.invoke(state)
            }
        }
    }

    /**
     * Only the first timer is kept; a missing or empty list leaves the previous config in place.
     */
    private object ConfigResponseMapper : Function<ApiResponse<PrivacyTimersData>, ApiResponse<PrivacyTimersData>> {
        override fun apply(resp: ApiResponse<PrivacyTimersData>): ApiResponse<PrivacyTimersData> {
            val timingHideConfigResponse = resp.data
            if (timingHideConfigResponse?.privacyTimers != null && timingHideConfigResponse.privacyTimers!!.size > 0) {
                synchronized(lock) {
                    config = timingHideConfigResponse.privacyTimers!![0]
                    config!!.parseTimes()
                }
            }
            return resp
        }
    }

    /**
     * Clearing initing here lets a later ensureInitialized or initConfig call retry the fetch.
     */
    private object InitErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            DaltaviaLog.error(TAG, "initTimingHideConfig failed")
            DaltaviaLog.logException(TAG, throwable)
            initing = false
        }
    }

    private object InitSuccessConsumer : Consumer<ApiResponse<*>> {
        override fun accept(timingHideConfigResponseApiResponse: ApiResponse<*>) {
            DaltaviaLog.debug(TAG, "initTimingHideConfig success")
            initialized = true
            initing = false
            scheduleHideAlarm()
        }
    }


    /**
     * The stored config stays unchanged on failure, because it is replaced only in the success
     * callback.
     */
    private object SetConfigErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            DaltaviaLog.logException(TAG, throwable)
            DaltaviaLog.error(TAG, "setTimingHideConfig failed")
            ToastUtil.showStringRes(R.string.toast_set_timing_hide_failed)
        }
    }

    /**
     * Posts to the main looper, so it can be called from any thread, and the callback runs later,
     * not inline.
     */
    fun notifyListener(b: Boolean) {
        Handler(Looper.getMainLooper()).post(ListenerNotifyRunnable(b))
    }

    /**
     * With no config, or one that is not effective, it returns before cancelling, so any alarm
     * already pending stays armed.
     */
    private fun scheduleHideAlarm() {
        var endTime: Long
        if (config == null) {
            return
        }
        if (!config!!.isEffective()) {
            return
        }
        // Cancelling first keeps a single pending alarm, whichever branch schedules below.
        AlarmTaskManager.cancelBackgroundTasks(StartupGate.getInstance().context)
        if (isHideTime()) {
            DaltaviaLog.debug(TAG, "start end time alarm task")
            endTime = if (config!!.days != null && config!!.days!!.size > 0) {
                config!!.getEndMillis()
            } else {
                config!!.getEndMillisFromCreated()
            }
            // The true flag marks an alarm at the end of the current hide window.
            AlarmTaskManager.scheuleTimingHide(StartupGate.getInstance().context, endTime, true)
        } else {
            DaltaviaLog.debug(TAG, "start start time alarm task")
            endTime = if (config!!.days != null && config!!.days!!.size > 0) {
                config!!.getStartMillis()
            } else {
                config!!.getStartMillisFromCreated()
            }
            // The false flag marks an alarm at the next window start.
            AlarmTaskManager.scheuleTimingHide(StartupGate.getInstance().context, endTime, false)
        }
    }
}
