package com.here.chat.wxapi

import android.app.Activity
import android.os.Bundle
import com.here.chat.logic.login.LoginManager

/**
 * The screen that the WeChat SDK opens with WeChat's answer (`<app package>.wxapi.WXEntryActivity`):
 * the answer goes to the platform signing in, and the screen closes.
 */
class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoginManager.onActivityResult(0, RESULT_OK, intent)
        finish()
    }
}
