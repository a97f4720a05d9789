/*
 * Commits PrefsManager's shared editor synchronously on whichever thread runs it.
 */
package com.here.chat.common.text

object CommitRunnable : Runnable {

    override fun run() {
        PrefsManager.editor!!.commit()
    }
}
