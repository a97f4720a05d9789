/*
 * Receives update-check callbacks and only writes the status code and the update info to the debug
 * log under the HomeActivity tag; nothing here acts on an update.
 */
package com.here.chat.ui

class CheckUpdateListener : com.melrelor.checkupdate.UpdateChecker.UpdateListener {

    override fun onStatus(status: Int) {
        com.daltavia.utils.DaltaviaLog.debug("HomeActivity", "checkUpdateListener onUpdate = $status")
    }

    override fun onUpdateInfo(info: com.melrelor.checkupdate.UpdateInfo?) {
        com.daltavia.utils.DaltaviaLog.debug("HomeActivity", "checkUpdateListener onUpdateInfo = $info")
    }
}
