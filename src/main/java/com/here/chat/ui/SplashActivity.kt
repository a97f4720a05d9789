/*
 * Decides where the app goes after launch. It may first show a full-screen splash ad, then asks
 * for phone-state and then storage permission through SplashPermissionHelper, and waits for
 * StartupGate to be ready. After that it tries an offline login, falls back to a quick network
 * login, and starts the location-permission, login or video-guide screen before finishing itself.
 * Every navigation passes through jumpIfAdFinished: while an ad is on screen the jump is parked in
 * jumpTask, and adCloseListener runs it once the ad closes. Login calls run on the IO scheduler,
 * and their results come back on the main thread to small handler classes that hold the activity.
 */
package com.here.chat.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.here.chat.R
import com.here.chat.common.support.NetworkMonitor
import com.here.chat.common.support.StartupGate
import com.here.chat.common.text.PrefUtils
import com.here.chat.logic.login.LoginException
import com.here.chat.logic.login.LoginManager
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.PlainTextDialog
import com.here.chat.util.AppSettings
import com.daltavia.ad.AdCloseListener
import com.daltavia.ad.AdManager
import com.daltavia.ad.SplashAdBuilder
import com.daltavia.ad.AdType
import com.daltavia.utils.NetworkUtils
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SplashActivity : BaseActivity() {

    internal var dialog: PlainTextDialog? = null
    /**
     * Navigation waiting for the ad to close. A later call to jumpIfAdFinished replaces it, so
     * only the most recent jump runs.
     */
    private var jumpTask: Runnable? = null
    /**
     * Set to true once the ad closes. From then on, jumps run at once instead of being parked.
     */
    private var adTimeOut = false
    private var adEnabled = false
    /**
     * Set after the settings screen is opened from the storage-denial dialog. onResume uses it to
     * ask for storage permission again.
     */
    private var returnFromSettings = false
    private var adBuilder: SplashAdBuilder? = null
    /**
     * Measures the time from the start of the ad to its close, which is logged in adCloseListener.
     */
    private val timer: Stopwatch = Stopwatch()

    companion object {

        internal val TAG = SplashActivity::class.java.simpleName
        // The same name is used for the ad delay check and for the ad's position.
        private var positionName: String = "startup"

        // Each go-to helper finishes the splash so that Back from the next screen does not return
        // here.
        private fun goToLocationPermission(activity: SplashActivity) {
            LocationPermissionActivity.start(activity)
            activity.finish()
        }

        private fun goToLogin(activity: SplashActivity) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            activity.finish()
        }

        private fun goToVideoGuide(activity: SplashActivity) {
            activity.startActivity(Intent(activity, VideoGuideActivity::class.java))
            activity.finish()
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        val lastShowTime = PrefUtils.getLong("splash_ad_show_time", 0L)
        val currentTime = System.currentTimeMillis()
        // more than 4 hours since the splash ad was last shown
        val isTimeout = currentTime - lastShowTime > 14400000L
        AdManager.getInstance().refreshConfig()
        adBuilder = AdManager.getInstance().newSplashBuilder()
        // The ad shows only when the builder's own delay has passed and at least 4 hours have gone
        // by. For example, if the ad was last shown 3 hours ago, isTimeout is false, so no ad
        // appears and every jump runs immediately.
        adEnabled = adBuilder!!.isDelayElapsed(positionName) && isTimeout
        DaltaviaLog.debug(TAG, "init ad is enable = $adEnabled , isTimeout = $isTimeout")

        if (adEnabled && !isFinishing) {
            timer.reset().restart()
            setContentView(R.layout.activity_splash)
            adBuilder!!.withAdType(AdType.SPLASH)
                    .withPositionName(positionName)
                    .withListener(adCloseListener)
                    .build()
                    .show(supportFragmentManager)
            // The show time is stored right after show() is called, so the 4-hour window counts
            // from this launch.
            PrefUtils.putLong("splash_ad_show_time", System.currentTimeMillis())
        } else {
            DaltaviaLog.debug(TAG, "init ad , is finishing")
        }

        applyFullScreenUi(window)
        // The flag is true once phone-state permission has been granted. After that, later
        // launches go straight to the storage request.
        val isResolve = PrefUtils.getBoolean("is_show_read_phone_state_permission", false)
        if (!isResolve) {
            SplashPermissionHelper.requestPhoneStatePermission(this)
        } else {
            SplashPermissionHelper.requestStoragePermission(this)
        }
    }


    private val readyListener = object : StartupGate.ReadyListener {
        override fun onReady() {
            // The listener removes itself first so it fires only once per registration.
            StartupGate.getInstance().removeListener(this)
            StatSdk.onNetConnected()
            offlineLoginIfNeed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        SplashPermissionHelper.handlePermissionResult(this, requestCode, grantResults)
    }

    public fun onReadPhoneStatePermissionYes() {
        DaltaviaLog.verbose(TAG, "onReadPhoneStatePermissionYes")
        PrefUtils.putBoolean("is_show_read_phone_state_permission", true)
        SplashPermissionHelper.requestStoragePermission(this)
    }

    /**
     * 存储权限申请成功, 继续INIT
     */
    public fun onWriteExternalStoragePermissionYes() {
        DaltaviaLog.verbose(TAG, "onWriteExternalStoragePermissionYes")
        dialog?.dismiss()
        dialog = null
        // If the gate is already ready, the flow continues now. Otherwise readyListener picks it
        // up later and calls offlineLoginIfNeed.
        if (StartupGate.getInstance().isReady) {
            onReadyActually()
        } else {
            StartupGate.getInstance().addListener(readyListener)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed here and onBackPressed is empty, so the user cannot leave the splash
        // with Back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // This re-asks for storage permission only when returning from settings while the denial
        // dialog is still showing. The flag is cleared first so one trip to settings triggers one
        // request.
        if (dialog != null && dialog!!.isShowing && returnFromSettings) {
            returnFromSettings = false
            SplashPermissionHelper.requestStoragePermission(this)
        }
    }

    private val connectedListener = object : NetworkMonitor.ConnectedListener {
        override fun onConnected() {
            // The network is checked again before trying a login, because the connect event alone
            // is not treated as enough.
            if (NetworkUtils.isNetworkUseable(this@SplashActivity)) {
                loginIfNeed(this@SplashActivity)
            }
        }
    }

    private fun onReadyActually() {
        offlineLoginIfNeed()
        Observable
                .create(StatReporter)
                .subscribeOn(Schedulers.io())
                .subscribe()
    }

    private fun offlineLoginIfNeed() {
        // The offline login is used when there is no local user, location is disabled, or the user
        // is already logged in. This is the exact opposite of the shortcut test in loginIfNeed.
        if (!LoginManager.hasLocalUser() || !LoginManager.isLocationEnabled() || LoginManager.isLoggedIn()) {
            LoginManager.offlineLogin()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(OfflineLoginSuccessHandler(this@SplashActivity), Consumer<Throwable> {
                        DaltaviaLog.debug(TAG, "offline login failed")
                        DaltaviaLog.logException(TAG, it)
                        // Because the two conditions are opposites, this fallback goes on to
                        // quicklyLogin unless the login state changed during the offline attempt.
                        loginIfNeed(this)
                    })

        } else {
            // Local user, location enabled and not logged in: skip login and go to location
            // permission.
            jumpIfAdFinished(this) {
                goToLocationPermission(this@SplashActivity)
            }
        }
    }

    private val adCloseListener = object : AdCloseListener {
        override fun onClose() {
            DaltaviaLog.verbose(TAG, "onAdDismissed")
            adTimeOut = true
            // If the login result has not arrived yet, jumpTask is null. The flag set above then
            // makes the later result navigate directly.
            if (jumpTask != null) {
                runOnUiThread(jumpTask)
                timer.logElapsed(TAG, "ad timer out time ", false)
            }
        }
    }

    /**
     * Calls StatSdk.onNetConnected on the IO scheduler and emits nothing.
     */
    private object StatReporter : ObservableOnSubscribe<Any> {
        override fun subscribe(emitter: ObservableEmitter<Any>) {
            StatSdk.onNetConnected()
        }
    }


    private class OfflineLoginSuccessHandler(private val activity: SplashActivity) : Consumer<Any> {
        override fun accept(t: Any) {
            DaltaviaLog.debug(TAG, "offline login success!")
            activity.jumpIfAdFinished(activity) { activity ->
                goToLocationPermission(activity)
            }
        }
    }

    private class QuickLoginSuccessHandler(private val activity: SplashActivity) : Consumer<Any> {
        override fun accept(t: Any) {
            DaltaviaLog.debug(TAG, "quicklyLogin success")
            activity.jumpIfAdFinished(activity) { activity ->
                if (LoginManager.isLoggedIn()) {
                    if (!LoginManager.isLocationEnabled()) {
                        goToLogin(activity)
                    } else {
                        goToLocationPermission(activity)
                    }
                }
            }
        }
    }

    private class LoginErrorHandler(private val activity: SplashActivity) : Consumer<Any> {
        override fun accept(t: Any) {
            val logTag = TAG;
            // The error consumer receives only Throwables, so the cast holds. A LoginException
            // logs just its message, and any other error logs the full exception.
            val error = t as Throwable;
            if (error is LoginException) {
                DaltaviaLog.error(logTag, error.message)
            } else {
                DaltaviaLog.logException(logTag, error)
            }
            activity.jumpIfAdFinished(activity) { activity ->
                val guideIsShowed = PrefUtils.getBoolean("app_guide_is_showed", false)
                // A user who has not seen the guide gets the video guide first. Otherwise they go
                // to the login screen.
                if (!guideIsShowed) {
                    goToVideoGuide(activity)
                } else {
                    goToLogin(activity)
                }
            }
        }
    }

    private fun loginIfNeed(activity: SplashActivity) {
        DaltaviaLog.debug(TAG, "loginIfNeed")
        // This is the same shortcut as the else branch of offlineLoginIfNeed. It is repeated
        // because this method is also reached from connectedListener.
        if (LoginManager.hasLocalUser() && LoginManager.isLocationEnabled() && !LoginManager.isLoggedIn()) {
            jumpIfAdFinished(activity) { activity ->
                goToLocationPermission(activity)
            }
            return
        }
        DaltaviaLog.verbose(TAG, "quicklyLogin")
        LoginManager
                .quicklyLogin(activity.applicationContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(QuickLoginSuccessHandler(activity), LoginErrorHandler(activity))

    }

    override fun onBackPressed() {
        // Disable back button
    }

    private class CheckNetWorkListener(private val activity: SplashActivity) : (DialogInterface, Int) -> Unit {
        override fun invoke(dialogInterface: DialogInterface, i: Int) {
            // Any button on the network-check dialog closes the splash.
            activity.finish()
        }
    }

    /**
     * 申请权限需要跳转打开设置界面
     */
    private class StoragePermissionNoListener(private val activity: SplashActivity) : (DialogInterface, Int) -> Unit {
        override fun invoke(dialogInterface: DialogInterface, i: Int) {
            try {
                DaltaviaLog.debug(TAG, "go to setting details")
                AppSettings.openDetails(activity)
                // The flag is set only after openDetails returns. If it throws, onResume will not
                // re-request.
                activity.returnFromSettings = true
            } catch (e: Exception) {
                DaltaviaLog.logException(TAG, e)
            }
        }
    }

    private fun jumpIfAdFinished(activity: SplashActivity, function: (activity: SplashActivity) -> Unit) {
        // The ad is still showing: park the jump for adCloseListener. When no ad was shown, or it
        // already closed, run the jump now.
        if (adEnabled && !adTimeOut) {
            jumpTask = JumpRunnable(activity, function)
        } else {
            DaltaviaLog.debug(TAG, "jumpIfAdFinished isAdEnable = $adEnabled , mIsAdTimeOut = $adTimeOut")
            function(activity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both listeners are removed so the singletons stop calling into a destroyed activity.
        StartupGate.getInstance().removeListener(readyListener)
        NetworkMonitor.getInstance().removeConnectedListener(connectedListener)
    }

    private class JumpRunnable(private val activity: SplashActivity, private val function: (activity: SplashActivity) -> Unit)
        : Runnable {
        override fun run() {
            function(activity)
        }
    }
}
