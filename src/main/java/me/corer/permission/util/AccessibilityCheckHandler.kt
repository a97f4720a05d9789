/*
 * Polls on a background looper until accessibility is on or the watcher's timeout passes. Each
 * message first checks the time elapsed since startTime, then AccessibilityDispatcher. While
 * neither condition holds, the handler reposts itself after 100 ms, so a single initial message
 * keeps the loop running until stopAndDismiss quits the thread.
 */
package me.corer.permission.util

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.meri.service.monitor.AccessibilityDispatcher

internal class AccessibilityCheckHandler(private val watcher: AccessibilityWatcher?,
                                         private val startTime: Long,
                                         private val callback: AccessibilityWatcher.AccessibilityCallback,
                                         looper: Looper
) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val useTime = System.currentTimeMillis() - startTime
        // The timeout wins over readiness: at 15001 ms the callback is skipped even if the service
        // has just started.
        if (useTime > AccessibilityWatcher.getTimeoutMillis()) {
            AccessibilityWatcher.stopAndDismiss()
            //已经超时，去掉后续的检测回调
        } else if (AccessibilityDispatcher.isServiceStart()) {
            AccessibilityWatcher.stopAndDismiss()
            callback.onAccessibilityReady()
            //当前辅助功能已经开启
        } else {
            sendEmptyMessageDelayed(0, 100)
        }
    }
}
