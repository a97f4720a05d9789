package com.here.chat.logic.share

/**
 * The app's QQ Connect registration.
 */
object QqAppConfig {
    const val appId = "YOUR_QQ_APP_ID"
}
