/*
 * Counts down an active location share once per second and shows the time left in a foreground
 * notification. Command 1 first checks login, then reads the expiry from ShareLocationManager and
 * starts a one-second interval. Each tick subtracts a second locally, reposts the notification,
 * ends the share at zero and, on the 60th tick, refreshes the share data from the server. Command
 * 2 disposes the timer and stops the service. A null intent only runs the login check.
 */
package com.here.chat.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.text.TextUtils
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.ConvertUtils
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.NotificationHelper
import com.here.chat.logic.manager.ShareLocationManager
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ShareLocationService : Service() {
    companion object {
        private const val TAG = "ShareLocationService"
    }

    /**
     * Holds the single countdown timer; starting again disposes the previous one first.
     */
    private var timerDisposable: Disposable? = null

    override fun onBind(intent: Intent?): IBinder? {
        DaltaviaLog.debug(TAG, "onBind")
        return null
    }

    override fun onCreate() {
        DaltaviaLog.debug(TAG, "onCreate")
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DaltaviaLog.debug(TAG, "onStartCommand")
        if (intent == null) {
            // On a sticky restart with a null intent only the login check runs; the countdown is
            // not restarted here.
            ensureLoggedIn()
            return START_STICKY
        }
        val command = intent.getIntExtra("intent_command", 0)
        if (command == 1) {
            DaltaviaLog.debug(TAG, "start server")
            // ensureLoggedIn returns true when it had to start a login, and then no countdown is
            // started; it returns false when already logged in.
            if (ensureLoggedIn()) return START_STICKY

            timerDisposable?.dispose()
            val shareLocationBean = ShareLocationManager.getShareInfo()!!
            // timeLeft is computed once and then decremented locally: with expTime 10 minutes
            // ahead it starts at 600000, and the first tick leaves 599000.
            var timeLeft = shareLocationBean.expTime - System.currentTimeMillis()
            // tickTimes is never reset, so the 60-tick sync below fires only once per start
            // command.
            var tickTimes = 0
            timerDisposable = Observable.interval(1000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (ShareLocationManager.getShareInfo() == null) {
                            DaltaviaLog.debug(TAG, "showNotification shareLocationBean == null")
                            // Losing the share info makes the timer dispose itself and leaves the
                            // last notification in place.
                            timerDisposable?.dispose()
                        } else {
                            timeLeft -= 1000
                            tickTimes++

                            if (timeLeft <= 0) {
                                DaltaviaLog.debug(TAG, "share finish")
                                // The timer is not disposed in this branch; if getShareInfo then
                                // returns null, the next tick disposes it.
                                ShareLocationManager.notifyShareStatus(0)
                                ShareLocationManager.stopShare()
                            } else if (timeLeft < 5 * 60 * 1000) { // 快过期前5分钟
                                if (TextUtils.isEmpty(ShareLocationManager.getShareId()))
                                    // Minutes left are rounded up: 61000 ms is about 1.017
                                    // minutes, which becomes 2, and 240000 becomes 4. This is sent
                                    // on every tick in the last five minutes, but only while
                                    // getShareId is empty.
                                    ShareLocationManager.notifyShareStatus(Math.ceil((timeLeft / 1000.0) / 60.0).toInt())
                                val notification = NotificationHelper.buildShareLocationNotification(
                                        ConvertUtils.convertMillis2Time(timeLeft),
                                        ShareLocationManager.getShareInfo()!!.viewedCount)
                                // Id 101 is reused, so each second replaces the earlier share
                                // notification; both branches build the same notification.
                                startForeground(101, notification)
                            } else {
                                val notification = NotificationHelper.buildShareLocationNotification(
                                        ConvertUtils.convertMillis2Time(timeLeft),
                                        ShareLocationManager.getShareInfo()!!.viewedCount)
                                startForeground(101, notification)
                            }
                            // The check counts ticks rather than clock time, so it fires about 60
                            // seconds after the countdown starts.
                            if (tickTimes == 60) {  // 计时满一分钟时同步一次
                                DaltaviaLog.debug("ShareLocationManager", "updateShareData")

                                ShareLocationManager.fetchLocationShareInfo()
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(ShareLocationManager.UpdateSuccessConsumer, ShareLocationManager.UpdateErrorConsumer)
                            }
                        }
                    }
        } else if (command == 2) {
            DaltaviaLog.debug(TAG, "stop server")
            timerDisposable?.dispose()
            timerDisposable = null
            stopForeground(true)
            // As with the guard service, the received intent's component decides which service
            // stopService stops.
            StartupGate.getInstance().context.stopService(intent)
        }

        return START_STICKY
    }

    private fun ensureLoggedIn(): Boolean {
        if (!LoginManager.isLogin()) {
            DaltaviaLog.debug(TAG, "onStartCommand not login")
            LoginManager.startLogin(this)
            return true
        }
        return false
    }

    override fun onDestroy() {
        DaltaviaLog.debug(TAG, "onDestroy")
        super.onDestroy()
    }
}
