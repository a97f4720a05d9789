/*
 * Handles alarm-driven work by reading an integer "task_type" extra and running one job for it.
 * Types 1, 2 and 3 do their work and then ask AlarmTaskManager to schedule the next run, so each
 * of those tasks re-arms itself each time it fires. Types 5 and 6 pass true or false to
 * TimingHideManager and schedule nothing. Any other value, including a missing extra, does
 * nothing.
 */
package com.here.chat.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.here.chat.common.hereapi.bean.FrequentSingleLocate
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.manager.AlarmTaskManager
import com.here.chat.logic.manager.ConfigManager
import com.here.chat.logic.manager.FaceManager
import com.here.chat.logic.manager.LocationManager2
import com.here.chat.logic.manager.TimingHideManager
import com.daltavia.utils.DaltaviaLog

class AlarmService : Service() {

    companion object {
        private const val TAG = "AlarmService"
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which Android can deliver when restarting a sticky service, gives a null
        // taskType, and a missing extra gives -1; neither matches a branch.
        val taskType = intent?.getIntExtra("task_type", -1)
        DaltaviaLog.verbose(TAG, "receive task :$taskType")
        when (taskType) {
            1 -> {
                FaceManager.resetDaily()
                AlarmTaskManager.scheduleResetTopTask(this)
                // The two cached entries are overwritten with empty strings rather than removed.
                PrefsManager.putString("user_center_data", "");
                PrefsManager.putString("peek_data", "");
            }
            2 -> {
                DaltaviaLog.debug(TAG, "do update config ")
                ConfigManager.pullConfigFromServer()
                AlarmTaskManager.scheduleUpdateConfigTask(this)
            }
            3 -> {
                DaltaviaLog.debug(TAG, "do update my location background ")
                // 距上次定位超过一小时才重新定位
                if (LocationManager2.getMyLocation() == null
                        || System.currentTimeMillis() - LocationManager2.getMyLocation()!!.time > 3600000) {
                    DaltaviaLog.debug("LocationManager", "start locate me by time = 3600000")
                    LocationManager2.locateMyLocationByNetWork(FrequentSingleLocate())
                }
                // The next background run is scheduled whether or not a locate was started above.
                AlarmTaskManager.scheduleUpdateLocationBackgroundTask(this)
            }
            5 -> {
                DaltaviaLog.debug(TAG, "do timing hide start")
                TimingHideManager.notifyStateChanged(true)
            }
            6 -> {
                DaltaviaLog.debug(TAG, "do timing hide end")
                TimingHideManager.notifyStateChanged(false)
            }
        }
        return Service.START_STICKY
    }
}
