/*
 * Holds the one background thread used for accessibility polling and the shared 15-second timeout.
 */
package me.corer.permission.util

import android.os.HandlerThread
import me.corer.permission.ui.GuideWindowManager
import unnamed.PermissionHelper

/**
 * <p>
 * 判断辅助功能是否开启，并且在检测到开启后进行回调。
 * 若在设置的时间内仍未开启，则取消倒计时。
 * </p>
 *
 */
internal object AccessibilityWatcher {
    //超时时长15秒
    private val timeoutMillis: Long = 15000

    interface AccessibilityCallback {
        fun onAccessibilityReady()
    }

    fun getTimeoutMillis(): Long {
        return timeoutMillis
    }

    fun stopAndDismiss() {
        // Quits and clears the thread only while it is alive, and always dismisses the guide
        // window. Clearing it to null lets requestPermission start a new watch.
        if (handlerThread != null && handlerThread!!.isAlive) {
            handlerThread!!.quit()
            handlerThread = null
        }
        GuideWindowManager.getInstance().dismiss(PermissionHelper.getApplication())
    }

    /**
     * A null value means no watch is running.
     */
    @JvmField
    var handlerThread: HandlerThread? = null
}
