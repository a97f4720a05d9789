/*
 * Handles any uncaught exception by logging its message, printing the stack trace, and then
 * killing the app's own process.
 */
package com.here.chat.logic.manager

import android.os.Process
import com.daltavia.utils.DaltaviaLog

object CrashHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        DaltaviaLog.debug("CaughtExceptionHandler", throwable.message)
        throwable.printStackTrace()
        Process.killProcess(Process.myPid())
        System.exit(0)
    }
}
