/*
 * Main-looper Handler that reacts to PrefsManager.msgCommit by handing the pending commit to
 * PrefsManager.postCommit.
 */
package com.here.chat.common.text

import android.os.Handler
import android.os.Looper
import android.os.Message

class CommitHandler(looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        if (msg.what == PrefsManager.msgCommit) {
            PrefsManager.postCommit()
        }
    }
}
