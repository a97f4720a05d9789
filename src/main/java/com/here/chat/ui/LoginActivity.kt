/*
 * Runs the login screen: QQ and WeChat sign-in buttons, terms and privacy links, a video replay
 * icon and a hidden log-upload button. A login click checks the network, shows a loading dialog,
 * then posts LoginManager.login after a short delay. The result arrives through loginListener,
 * which initContent registers and onDestroy removes. Success routes to the next screen and
 * finishes this one, while failure shows a toast and reports it. On creation, the status read from
 * IMSDKManager picks a block, offline or session-timeout notice, and the status is then reset to
 * INIT.
 */
package com.here.chat.ui

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.here.chat.R
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.login.SNSPlatform
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.PlainTextDialog
import com.here.chat.util.LogUploader
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DateUtils
import com.daltavia.utils.NetworkUtils
import com.daltavia.utils.DaltaviaLog

class LoginActivity : BaseActivity() {

    /**
     * Set by showLoadingDialog and dismissed through dismissLoadingDialog on cancel, success,
     * failure and destroy; it stays null until the first login click.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Bound to the main looper, so the delayed login runnables run on the UI thread.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * Counts taps on the login-type label and is never reset, so the fifth tap and every later one
     * shows send_log.
     */
    private var clickCount = 0

    /**
     * Receives LoginManager callbacks; it is added in initContent and removed in onDestroy, and
     * each outcome that ends the attempt dismisses the loading dialog.
     */
    private val loginListener = object : LoginManager.LoginListener {
        override fun onCancel() {
            DaltaviaLog.debug(TAG8, "mLoginListener onCancel")
            dismissDialog(this@LoginActivity)
        }

        override fun onSwitchToMyApp() {
            DaltaviaLog.debug(TAG8, "mLoginListener onSwitchToMyApp")

        }

        override fun onSwitchToSnsPlatform() {
            DaltaviaLog.debug(TAG8, "mLoginListener onSwitchToSnsPlatform")
        }

        // Opens LocationPermissionActivity when isPhoneNumberRequired() returns true and
        // PhoneRegisterActivity otherwise, then finishes so Back does not return to this screen.
        override fun onLoginSuccess() {
            DaltaviaLog.debug(TAG8, "mLoginListener onLoginSuccess")
            dismissDialog(this@LoginActivity)
            reportLoginChoice(getString(if (LoginManager.isPhoneNumberRequired()) {
                R.string.phone_number_need_no
            } else {
                R.string.phone_number_need_yes
            }))
            if (LoginManager.isPhoneNumberRequired()) {
                LocationPermissionActivity.start(this@LoginActivity)
            } else {
                startActivity(Intent(this@LoginActivity, PhoneRegisterActivity::class.java))
            }
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_slide_left_out)
            finish()
        }


        // A null or empty errorMsg falls back to the login_fail_retry text, so both the toast and
        // the stat report carry a message.
        override fun onLoginFailed(errorMsg: String?) {
            DaltaviaLog.debug(TAG8, "mLoginListener onLoginFailed")
            var msg = errorMsg
            if (TextUtils.isEmpty(msg)) {
                msg = getString(R.string.login_fail_retry)
            }
            dismissDialog(this@LoginActivity)
            ToastUtil.showLong(msg)
            reportLoginChoice("login failed:$msg")
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_login)
        // A missing extra counts as false, so the replay icon is made visible only when the
        // launcher passed has_played_video as true.
        if (intent.getBooleanExtra("has_played_video", false)) {
            findViewById<ImageView>(R.id.replay).visibility = View.VISIBLE
        }
        setTransparentStatusBar()
        LoginManager.addListener(loginListener)

        findViewById<TextView>(R.id.terms_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@LoginActivity, TermsActivity::class.java)
                // Both links open TermsActivity; the action value 1 here and 2 in the privacy link
                // is all that sets them apart.
                intent.putExtra("action", 1)
                startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.privacy_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@LoginActivity, TermsActivity::class.java)
                intent.putExtra("action", 2)
                startActivity(intent)
            }
        })

        val qqLoginBtn = findViewById<Button>(R.id.qq_login_btn)
        qqLoginBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no usable network, checkNetwork shows a toast and nothing else runs;
                // otherwise the dialog appears before the login is posted, so feedback covers the
                // delay.
                if (checkNetwork(this@LoginActivity)) {
                    showLoadingDialog(this@LoginActivity)
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            LoginManager.login(this@LoginActivity, SNSPlatform.QQ)
                        }
                    }, getLoginDelay)
                }
            }
        })

        val wxLoginBtn = findViewById<Button>(R.id.weixin_login_btn)
        wxLoginBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkNetwork(this@LoginActivity)) {
                    showLoadingDialog(this@LoginActivity)
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            LoginManager.login(this@LoginActivity, SNSPlatform.WECHAT)
                        }
                    }, getLoginDelay)
                }
            }
        })

        // Tapping five times reveals the log upload button
        findViewById<TextView>(R.id.choose_login_type).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // For example, taps one to four do nothing visible, and tap five reveals the log
                // button.
                clickCount++
                if (clickCount >= 5) {
                    findViewById<TextView>(R.id.send_log).visibility = View.VISIBLE
                }
            }
        })

        findViewById<TextView>(R.id.send_log).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                LogUploader.shareLogFile(this@LoginActivity)

            }
        })

        findViewById<ImageView>(R.id.replay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@LoginActivity, VideoGuideActivity::class.java))

            }
        })

        // BLOCK shows a block dialog, FORCE_OFFLINE and USER_SIG_INVALID show an OK dialog, and
        // any other status shows nothing.
        when (IMSDKManager.getLoginStatus()) {
            IMSDKManager.LOGIN_STATUS.BLOCK -> {
                val blockInfo = LoginManager.getBlockInfo()
                // When getBlockInfo() returns null, no block dialog is shown.
                blockInfo?.apply {
                    DaltaviaLog.verbose(TAG8, "reason=$reason")
                    DaltaviaLog.verbose(TAG8, "time=$time")
                    DaltaviaLog.verbose(TAG8, "appeal=$appeal")
                    try {
                        var endTime: String = getString(R.string.forever)
                        // An empty time means the block ends "forever"; otherwise it is parsed as
                        // a Long and formatted as yyyy-MM-dd, and a non-numeric value throws into
                        // the catch below, so no dialog appears.
                        if (!TextUtils.isEmpty(time))
                            endTime = DateUtils.formatDate(time!!.toLong(), "yyyy-MM-dd")
                        val blockDia = PlainTextDialog(this@LoginActivity)
                        val sbDesc = StringBuilder()
                        sbDesc.append(getString(R.string.block_note)).append("\n")

                        sbDesc.append(getString(R.string.block_note_reason)).append(" ").append(reason)
                                .append("\n")


                        sbDesc.append(getString(R.string.block_note_time)).append(" ")
                                .append(endTime).append("\n")
                        sbDesc.append(getString(R.string.block_note_appeal)).append(" ").append(appeal)
                        blockDia.setDescription(sbDesc.toString())
                        blockDia.setTitleText(getString(R.string.block_note_title))
                        blockDia.setYesButtonText(R.string.block_note_btn_name)

                        blockDia.show()


                    } catch (e: Exception) {
                        DaltaviaLog.logException(TAG8, e)
                    }
                }
            }
            IMSDKManager.LOGIN_STATUS.FORCE_OFFLINE -> {
                showErrorDialog(R.string.offline_text)
            }
            IMSDKManager.LOGIN_STATUS.USER_SIG_INVALID -> {
                showErrorDialog(R.string.login_timeout_text)
            }

            else -> {}
        }
        // Resetting after the notice means a later creation of this screen shows nothing unless
        // the status is set again.
        IMSDKManager.setLoginStatus(IMSDKManager.LOGIN_STATUS.INIT)
        StatSdk.trackPageEventWithContent(StatConstants.Pages.LOGIN_CHOSE,
                StatConstants.LoginChose.EXPOSURE,
                "登录界面曝光")

    }

    /**
     * Does nothing when no login was started, because the dialog is still null.
     */
    private fun dismissLoadingDialog() {
        if (loadingDialog != null) loadingDialog!!.dismiss()
    }

    private fun showErrorDialog(dialogMsgResId: Int) {
        CommonDialogs.showOkDialog(this, getString(dialogMsgResId))
    }

    /**
     * The loading dialog is dismissed before super.onDestroy, and the listener is removed so it is
     * no longer attached to LoginManager.
     */
    override fun onDestroy() {
        dismissLoadingDialog()
        super.onDestroy()
        LoginManager.removeListener(loginListener);
    }

    override fun onResume() {
        super.onResume()
        applyFullScreenUi(window)
    }


    companion object {
        val TAG8 = LoginActivity::class.java.simpleName
        /**
         * The delay, in milliseconds, between showing the loading dialog and calling
         * LoginManager.login.
         */
        private var getLoginDelay: Long = 100
        /**
         * The event category is QQ when LoginManager.isQqLogin() is true and WX otherwise, with
         * the given text as content.
         */
        private fun reportLoginChoice(chose: String) {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.LOGIN_CHOSE,
                    if (LoginManager.isQqLogin()) StatConstants.LoginChose.QQ else StatConstants.LoginChose.WX,
                    chose)
        }

        /**
         * Returns false after showing a network-error toast when NetworkUtils reports no usable
         * network.
         */
        private fun checkNetwork(theActivity: LoginActivity): Boolean {
            if (!NetworkUtils.isNetworkUseable(theActivity)) {
                ToastUtil.showStringRes(R.string.dialog_network_error)
                return false
            }
            return true
        }

        private fun showLoadingDialog(activity: LoginActivity) {
            DaltaviaLog.debug(TAG8, "showLoginDlg")
            // Overwrites the activity's loadingDialog, so only the latest dialog is tracked for
            // dismissal.
            activity.loadingDialog = CommonDialogs.showLoadingDialog(activity, R.string.dlg_txt_loading, false)
        }

        /**
         * Lets the listener, which is an inner object, dismiss the dialog through the activity
         * instance it is given.
         */
        private fun dismissDialog(activity: LoginActivity) {
            activity.dismissLoadingDialog()
        }
    }

}
