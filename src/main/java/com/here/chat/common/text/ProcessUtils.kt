package com.here.chat.common.text

import android.app.Application
import android.os.Build
import java.io.File

/**
 * Process helpers: the app runs a main process and the ":wns", ":watch", ":pushservice" and
 * ":QALSERVICE" processes; getProcessName gives that suffix (the full name in the main process).
 */
object ProcessUtils {
    private var fullName: String? = null

    private fun fullProcessName(): String {
        if (fullName == null) {
            fullName = if (Build.VERSION.SDK_INT >= 28) {
                Application.getProcessName()
            } else {
                File("/proc/self/cmdline").readText().trim { it <= ' ' }
            }
        }
        return fullName!!
    }

    @JvmStatic
    fun isMainProcess(): Boolean = !fullProcessName().contains(':')

    @JvmStatic
    fun getProcessName(): String = fullProcessName().substringAfter(':')

    /** The analytics app key (a placeholder: the analytics service is a stand-in). */
    @JvmStatic
    fun getAppKey(): String = "YOUR_BEACON_APP_KEY"
}
