/*
 * Keeps the login connection going through the AbsWorkService hooks. Work counts as running while
 * LoginManager reports connected or connecting, and startWork begins a login only when not
 * connected. shouldStopService answers false on every call, and the remaining callbacks only log.
 */
package com.here.chat.service

import android.os.IBinder
import com.here.chat.logic.login.LoginManager
import com.here.daemon.AbsWorkService
import com.daltavia.utils.DaltaviaLog

class DaemonService : AbsWorkService() {

    override fun onServiceKilled() {
        DaltaviaLog.debug(TAG, "onServiceKilled")
    }

    override fun onBind(): IBinder? {
        DaltaviaLog.debug(TAG, "onBind")
        return null
    }

    override fun isWorkRunning(): Boolean {
        // The log shows only the connected state, while the returned value also counts a
        // connection in progress.
        DaltaviaLog.debug(TAG, "isWorkRunning ${LoginManager.isConnected()}")
        return LoginManager.isConnected() || LoginManager.isConnecting()
    }

    override fun startWork(flags: Int, startId: Int) {
        DaltaviaLog.debug(TAG, "startWork flags = $flags, startid = $startId")
        if (!LoginManager.isConnected()) {
            LoginManager.startLogin(this.applicationContext)
        }
    }

    override fun shouldStopService(flags: Int, startId: Int): Boolean {
        DaltaviaLog.debug(TAG, "shouldStopService flags = $flags, startid = $startId")
        // This answers false on every call, whatever the flags or start id.
        return false
    }

    override fun stopWork(flags: Int, startId: Int) {
        DaltaviaLog.debug(TAG, "stopWork flags = $flags, startid = $startId")
    }

    companion object {
        private const val TAG = "DaemonService"
    }
}
