/*
 * Runs an SMS code check for a phone number passed in the launching intent. On start it requests a
 * code; a successful send stores the returned session id and starts a one-second countdown that
 * keeps the resend label locked. When the code view reports that input is complete and a session
 * id exists, it shows a spinning loading layout and submits the phone number, the typed code and
 * the session id. Success opens the location permission screen. A failure shows a dialog whose
 * dismissal clears the code and may return to phone registration.
 */
package com.here.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.here.chat.R
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.logic.login.LoginManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.view.SecurityCodeView
import com.daltavia.utils.DaltaviaLog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable

import retrofit2.HttpException

import java.util.concurrent.TimeUnit

class PhoneVerifyActivity : BaseActivity() {

    companion object {
        /**
         * Failure path passes 60000 / 1000 = 60 to updateResendButton, which lands in its unlocked
         * branch.
         */
        private const val resendIntervalMillis = 60_000L
        private const val tickIntervalMillis = 1_000L
        private val TAG = PhoneVerifyActivity::class.java.simpleName
        /**
         * Intent extra key read in initContent to get the phone number.
         */
        var phoneNumberKey = "phone_number_key"

    }

    /**
     * The sid from the last successful send; onInputComplete only verifies while it is non-empty,
     * and verifyCode force-unwraps it.
     */
    private var sessionToken: String? = null
    private var phoneNumber: String? = null
    private var initialized = false

    /**
     * Handle to the running countdown, disposed before each restart and in onDestroy so that ticks
     * stop updating views.
     */
    private var countdownDisposable: Disposable? = null

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_sms_verify)
        setTransparentStatusBar()
        val intent = intent
        initialized = true
        phoneNumber = intent.getStringExtra(phoneNumberKey)
        val titleView = findViewById<TextView>(R.id.text_sms_verify_des_tv)
        val arrowSign = "\uD83D\uDCF2"
        val titleText = String.format(getString(R.string.sms_verify_des), arrowSign, phoneNumber)
        titleView.text = titleText
        findViewById<SecurityCodeView>(R.id.sms_verify_code_et).setInputCompleteListener(inputCompleteListener)
        requestSmsCode()
        // Passing 60 shows the enabled "resend" label at first; the countdown that locks it starts
        // only once the send succeeds.
        updateResendButton(60L)
        findViewById<ImageView>(R.id.back_iv).setOnClickListener { navigateToRegister() }
        findViewById<TextView>(R.id.sms_code_reset_tv).setOnClickListener {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.PHONE_VERIFY, StatConstants.PhoneVerify.RESEND_VERIFICATION_CODE, "重新发送验证码")
            // Pressing resend starts a countdown at once, and a successful send starts it again
            // from 0, because startCountdownTimer disposes the previous countdown.
            requestSmsCode()
            startCountdownTimer()
        }
        StatSdk.trackPageEventWithContent(StatConstants.Pages.PHONE_VERIFY, StatConstants.PhoneVerify.EXPOSURE, "输入验证码页面曝光")
    }

    /**
     * Hides the loading layout only if it is visible, then stops its spinner; safe calls skip the
     * work when a view is absent.
     */
    private fun hideLoadingView() {
        val loadingLayout = findViewById<RelativeLayout>(R.id.sms_loading_layout)
        if (loadingLayout != null && loadingLayout.visibility == View.VISIBLE) {
            findViewById<RelativeLayout>(R.id.sms_loading_layout).visibility = View.GONE
        }
        findViewById<RelativeLayout>(R.id.sms_loading_layout)?.findViewById<View>(xyz.nordador.R.id.loading_iv)?.clearAnimation()
    }

    // Shows the seconds left before a new code may be requested; unlocks the button after 60 ticks
    private fun updateResendButton(second: Long) {
        if (second < 60L) {
            findViewById<TextView>(R.id.sms_code_reset_tv).setTextColor(resources.getColor(R.color.sms_code_reset))
            // Example: tick 15 shows 60 - 15 = 45 seconds left, and the label ignores taps.
            findViewById<TextView>(R.id.sms_code_reset_tv).text = String.format(getString(R.string.sms_code_reset_time), 60L - second)
            findViewById<TextView>(R.id.sms_code_reset_tv).isClickable = false
        } else {
            findViewById<TextView>(R.id.sms_code_reset_tv).setTextColor(resources.getColor(R.color.register_title_text))
            findViewById<TextView>(R.id.sms_code_reset_tv).text = getString(R.string.sms_code_reset)
            findViewById<TextView>(R.id.sms_code_reset_tv).isClickable = true
        }
    }

    /**
     * Disposing the countdown here stops ticks that would otherwise keep calling findViewById on a
     * destroyed activity.
     */
    override fun onDestroy() {
        hideLoadingView()
        super.onDestroy()
        if (countdownDisposable != null) {
            val disposable = countdownDisposable
            disposable?.dispose()
            countdownDisposable = null
        }
    }

    override fun onBackPressed() {
        navigateToRegister()
    }

    /**
     * Used by the back arrow, the system back key and error dialogs with needBack; it always
     * replaces this screen rather than popping back.
     */
    private fun navigateToRegister() {
        startActivity(Intent(this, PhoneRegisterActivity::class.java))
        overridePendingTransition(R.anim.ac_slide_left_in, R.anim.ac_slide_right_out)
        finish()
    }

    private fun startCountdownTimer() {
        // Only one countdown may drive the resend button at a time
        countdownDisposable?.dispose()
        // interval emits 0, 1, 2, … with the first value after one second, and it never completes.
        // After tick 60 it keeps reapplying the unlocked state each second until disposed.
        countdownDisposable = Observable.interval(1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { second ->
                updateResendButton(second)
            }
    }

    private fun requestSmsCode() {
        // With no phone number only a toast appears: no request, no session id and no countdown.
        if (phoneNumber == null) {
            ToastUtil.showShort(getString(R.string.toast_phone_null))
        } else {
            LoginManager.requestSmsCode(phoneNumber!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ smsCode ->
                    sessionToken = smsCode.data?.sid
                    ToastUtil.showStringRes(R.string.toast_sms_send_success)
                    startCountdownTimer()
                }, { e ->
                    updateResendButton(resendIntervalMillis / tickIntervalMillis)
                    val errorMessage = ErrorHandler.getErrorMessageOrDefault(e, this@PhoneVerifyActivity, getString(R.string.dialog_sms_send_failed))
                    ErrorHandler.reportException(e)
                    showErrorDialog(errorMessage, true)
                })
        }
    }

    private fun showErrorDialog(errorMsg: String?, needBack: Boolean) {
        // With an empty message or a finishing activity no dialog is shown, so the code is not
        // cleared and no navigation happens.
        if (!TextUtils.isEmpty(errorMsg) && !isFinishing) {
            CommonDialogs.showOkDialog(this, errorMsg!!).setOnDismissListener {
                val verifyCodeView = findViewById<SecurityCodeView>(R.id.sms_verify_code_et)
                verifyCodeView.clear()
                if (needBack) {
                    navigateToRegister()
                }
            }
        }
    }

    private fun hideKeyboard() {
        // The type check guards the cast; if the service is not an InputMethodManager, nothing is
        // hidden.
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE)
        if (inputMethodManager is InputMethodManager) {
            inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
    }

    /**
     * The field initializer runs at construction, so the listener exists before initContent
     * registers it on the code view.
     */
    private val inputCompleteListener = object : SecurityCodeView.InputCompleteListener {
        override fun onInputComplete() {
            DaltaviaLog.debug(TAG, "inputComplete ${findViewById<SecurityCodeView>(R.id.sms_verify_code_et).getEditContent()}")
            // Without a session token from a successful send no verification request is made,
            // and no loading view is shown.
            if (!TextUtils.isEmpty(sessionToken)) {
                showLoading()
                verifyCode()
            }
        }
    }

    /**
     * Calling hideLoadingView first clears any previous spinner animation before a new one is
     * attached.
     */
    private fun showLoading() {
        hideLoadingView()
        if (findViewById<RelativeLayout>(R.id.sms_loading_layout).visibility == View.GONE) {
            findViewById<RelativeLayout>(R.id.sms_loading_layout).visibility = View.VISIBLE
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress_bar).apply {
            // An infinite repeat with a linear interpolator gives a steady spin that lasts until
            // hideLoadingView clears it.
            repeatCount = Animation.INFINITE

            interpolator = LinearInterpolator()

        }
        findViewById<RelativeLayout>(R.id.sms_loading_layout).findViewById<View>(xyz.nordador.R.id.loading_iv).startAnimation(animation)
    }

    private fun verifyCode() {
        // The code is read from the view when this call runs. phoneNumber is non-null here because
        // a session id is only stored after a send, and a send only happens with a phone number.
        LoginManager.verifySmsCode(phoneNumber!!, findViewById<SecurityCodeView>(R.id.sms_verify_code_et).getEditContent(), sessionToken!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Stops the spinner and hides the keyboard before opening the next screen; this
                // activity is not finished here.
                hideLoadingView()
                hideKeyboard()
                LocationPermissionActivity.start(this@PhoneVerifyActivity)
                StatSdk.trackPageEvent(StatConstants.Pages.PHONE_VERIFY, StatConstants.PhoneVerify.INPUT_FINISH)
            }, { e ->
                DaltaviaLog.logException(TAG, e)
                hideLoadingView()
                // Fallback text used when ErrorHandler supplies no message for the error.
                val errorMessage = getString(R.string.dialog_sms_code_invalid)
                // Certain server statuses send the user back to the phone entry screen once the dialog closes
                val needBack = if (e is HttpException) {
                    val code = ErrorHandler.parseHttpError(e)?.status
                    // Only an HTTP error whose parsed status equals CODE_1004 (phone number already taken) returns the
                    // user to registration; other failures leave the screen open with the code
                    // cleared.
                    code == ApiResponse.CODE_1004
                } else false
                // The error is reported before the dialog appears, whichever branch set needBack.
                ErrorHandler.reportException(e)
                showErrorDialog(ErrorHandler.getErrorMessageOrDefault(e, this@PhoneVerifyActivity, errorMessage), needBack)
            })
    }

}
