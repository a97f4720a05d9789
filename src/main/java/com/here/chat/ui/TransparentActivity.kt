/*
 * Finishes itself as soon as its content is set up, first launching the splash screen when no user
 * is logged in; when a user is logged in it only closes.
 */
package com.here.chat.ui

import android.content.Intent
import android.os.Bundle
import com.here.chat.logic.login.LoginManager
import com.daltavia.utils.DaltaviaLog

/**
 * 透明页面
 */
class TransparentActivity : BaseActivity() {

    override fun initContent(savedInstanceState: Bundle?) {
        DaltaviaLog.debug(TAG, "TransparentActivity onCreate2")
        if (!LoginManager.isLoggedIn()) {
            startActivity(Intent(this, SplashActivity::class.java))
        }
        finish()
    }

    companion object {
        private val TAG = TransparentActivity::class.java.simpleName!!
    }
}
