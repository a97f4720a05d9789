/*
 * Shows a spinning loader until guard state is known, then opens DefendMapActivity if GuardManager
 * reports guard members and StartDefendActivity otherwise, closing itself either way. On creation
 * it asks GuardManager to initialise when its status is INIT or FAILED and registers guardListener
 * once. It fires the listeners at once if a cached status exists with SUCCESS. A network listener
 * retries initialisation when connectivity returns, and both listeners are removed in onDestroy.
 */
package com.here.chat.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.GuardResponse
import com.here.chat.common.support.NetworkMonitor
import com.here.chat.logic.manager.GuardManager
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.NetworkUtils

/**
 * 守护状态载入界面
 *
 * 此界面使用异步流程启动后续Activity。
 */
class LoadingActivity : BaseActivity() {
    /**
     * Created when the window attaches and cancelled when it detaches.
     */
    private var rotateAnimation: Animation? = null

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_loading)
        findViewById<ImageView>(R.id.close_iv).setOnClickListener { finish() }

        // 初始化提供守护服务
        ensureGuardInit()
        DaltaviaLog.verbose("GuardManager", "getGuardStatus")
        // 注册守护信息
        if (!GuardManager.guardListeners.contains(guardListener)) {
            GuardManager.guardListeners.add(guardListener)
        }

        // With a cached status from a successful init, the listeners are notified right away, so
        // navigation does not wait for a new response.
        if (GuardManager.guardStatus != null && GuardManager.initStatus == GuardManager.InitStatus.SUCCESS) {
            DaltaviaLog.verbose("GuardManager", "registerGuardStatus has cache guarded status")
            GuardManager.notifyGuardListeners()
        }

        NetworkMonitor.getInstance().addConnectedListener(networkListener)
    }

    private val networkListener = object : NetworkMonitor.ConnectedListener {
        override fun onConnected() {
            // Re-checks that the network is usable before retrying, since a connect event alone
            // may not mean it is.
            if (NetworkUtils.isNetworkUseable(this@LoadingActivity)) {
                ensureGuardInit()
            }
        }
    }

    // 收到守护状态后跳转到对应界面
    private val guardListener = { _: GuardResponse.Guard?, _: GuardResponse.Guarded? ->
        if (GuardManager.hasGuardMembers()) {
            // Both arguments are ignored; the target screen depends only on
            // GuardManager.hasGuardMembers.
            startActivity(Intent(this@LoadingActivity, DefendMapActivity::class.java))
        } else {
            startActivity(Intent(this@LoadingActivity, StartDefendActivity::class.java))
        }
        finishWithTransition(this)
    }

    private fun ensureGuardInit() {
        // Only INIT or FAILED start a new init, so a repeated call does not restart an init in any
        // other state.
        if (GuardManager.initStatus == GuardManager.InitStatus.FAILED || GuardManager.initStatus == GuardManager.InitStatus.INIT) {
            GuardManager.initGuard()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters both listeners so GuardManager and NetworkMonitor stop calling into this
        // destroyed activity.
        GuardManager.removeGuardListener(guardListener)
        NetworkMonitor.getInstance().removeConnectedListener(networkListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress_bar)
        // A linear, endlessly restarting rotation keeps the loader spinning at a steady speed.
        rotateAnimation!!.interpolator = LinearInterpolator()
        rotateAnimation!!.repeatCount = Animation.INFINITE
        rotateAnimation!!.repeatMode = Animation.RESTART
        val loadingView = findViewById<ImageView>(R.id.iv_loading)
        loadingView.startAnimation(rotateAnimation!!)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        rotateAnimation?.cancel()
    }

    companion object {
        private const val TAG = "LoadingActivity"

        internal fun finishWithTransition(activity: LoadingActivity) {
            // The slide-in transition is applied only below API 26; on newer versions finish uses
            // the default transition.
            if (Build.VERSION.SDK_INT < 26)
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.ac_null)
            activity.finish()
        }
    }
}
