/*
 * Shows and refreshes a foreground notification for a running guard session. The "intent_command"
 * extra picks the action: 1 posts the notification and starts a 30-second interval that reposts it
 * on the main thread, 2 disposes that timer, drops the foreground state and stops the service, and
 * 3 reposts once. updateNotification reads the finish time and start info from GuardManager. The
 * timerDisposable field is shared by onStartCommand and updateNotification, which disposes it once
 * the finish time has passed.
 */
package com.here.chat.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.here.chat.R
import com.here.chat.common.support.StartupGate
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.GuardManager
import com.here.chat.logic.manager.NotificationHelper
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class GuardedService : Service() {
    companion object {
        private const val TAG = "GuardedService"
    }

    /**
     * Only one refresh timer is kept; a repeated start command disposes the old one before
     * creating a new one.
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
        // A null intent from a sticky restart does nothing here, and a missing command defaults to
        // 0, which matches no branch.
        if (intent != null) {
            val command = intent.getIntExtra("intent_command", 0)
            if (command == 1) {
                DaltaviaLog.debug(TAG, "start server")
                updateNotification()
                timerDisposable?.dispose()
                // The first interval tick comes 30 seconds after subscribing, which is why
                // updateNotification is called directly just before.
                timerDisposable = Observable.interval(30000, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // 到不同时期，通知栏显示不同内容
                            updateNotification()
                        }
            } else if (command == 2) {
                DaltaviaLog.debug(TAG, "stop server")
                timerDisposable?.dispose()
                timerDisposable = null
                stopForeground(true)
                // The received intent is handed back to stopService, so its component decides
                // which service is stopped.
                StartupGate.getInstance().context.stopService(intent)
            } else if (command == 3) {
                updateNotification()
            }
        }
        return START_STICKY
    }

    private fun updateNotification() {
        val finishTime = GuardManager.getGuardFinishTime(LoginManager.getUid())
        var title = ""
        var content = ""
        // finishTime is compared with wall-clock milliseconds and later wrapped in a Date, so it
        // is an epoch time in milliseconds.
        if (System.currentTimeMillis() > finishTime) {
            // Past the finish time the timer is disposed, so this finished notification is the
            // last automatic refresh; it is still posted below.
            timerDisposable?.dispose()
            title = getString(R.string.notification_guard_finish_title)
            content = getString(R.string.notification_guard_finish_content)
        } else {
            if (GuardManager.getStartGuardInfo() == null)
                // With no start info, the method returns without posting or changing the
                // notification.
                return
            // 已守护的分钟数，四舍五入
            val guardMinutes = ((System.currentTimeMillis() - GuardManager.getStartGuardInfo()?.createdAt!!) / 1000 / 60 + 0.5).toInt()
            // For example, 95 minutes gives hour 1 and min 35; when hour is 0, the hour part is
            // left empty in the title.
            val (hour, min) = intArrayOf(guardMinutes / 60, guardMinutes % 60)
            title = getString(R.string.notification_guard_title, if (hour == 0) "" else hour.toString() + "小时", min.toString() + "分钟")
            val calendarNow = Calendar.getInstance()
            // Only the day of the year is compared, so any finish on a different day gets the "明天"
            // (tomorrow) prefix, as in "明天1:05".
            var today = calendarNow.get(Calendar.DAY_OF_YEAR)
            calendarNow.time = Date(finishTime)
            var finishDay = calendarNow.get(Calendar.DAY_OF_YEAR)
            var finishHour = calendarNow.get(Calendar.HOUR_OF_DAY)
            var finishMin = calendarNow.get(Calendar.MINUTE).toString()
            // The minute is padded to two digits (7 becomes "07", giving 9:07), while the hour is
            // not padded.
            if (finishMin.toInt() < 10) {
                finishMin = "0$finishMin"
            }

            val finishAtText = if (today == finishDay) "$finishHour:$finishMin" else "明天$finishHour:$finishMin"
            content = getString(R.string.notification_guard_content, finishAtText)
        }
        val sosTitle = when (GuardManager.getSosSending()) {
            // Any value other than true picks the plain SOS label.
            true -> getString(R.string.notification_sosed)
            else -> getString(R.string.notification_sos)
        }
        val notification = NotificationHelper.buildGuardNotification(title, content, sosTitle)
        // Id 102 is reused on each call, so every refresh replaces the earlier guard notification
        // instead of adding another.
        startForeground(102, notification)
    }

    override fun onDestroy() {
        DaltaviaLog.debug(TAG, "onDestroy")
        super.onDestroy()
    }
}
