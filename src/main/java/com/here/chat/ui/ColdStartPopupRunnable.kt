/*
 * Delayed cold-start task that opens AutoBootGuideActivity from HomeActivity and then calls
 * InitManager.markBackground().
 */
package com.here.chat.ui

import android.content.Intent

class ColdStartPopupRunnable(private val activity: com.here.chat.ui.HomeActivity) : Runnable {

    override fun run() {
        // By the time the delayed task runs, the activity may be gone or hidden; in that case the
        // task returns without starting anything.
        if (activity.isFinishing || activity.isDestroyed) return
        if (!activity.isVisibleToUser) return
        activity.startActivity(Intent(activity, AutoBootGuideActivity::class.java))
        com.here.chat.logic.manager.InitManager.markBackground()
        com.daltavia.utils.DaltaviaLog.debug("HomeActivity", "冷启动，延迟弹出")
    }
}
