/*
 * Drives the SMS code verification screen: on creation it requests a code for the phone number
 * passed in the intent, and when the SecurityCodeView reports a full entry it submits that code
 * with the token from the send response. Network calls run on the io scheduler and deliver results
 * on the main thread, where they update the views. A one-second interval drives the resend
 * button's countdown; it is disposed when restarted and in onDestroy. Success moves on to
 * ImportContactsActivity, while back actions and some failures return to PhoneRegisterActivity.
 */
package com.here.chat.ui

import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.here.chat.ViewIds
import com.here.chat.analytics.Analytics
import com.here.chat.analytics.AnalyticsEvents
import com.here.chat.common.api.model.SmsCodeData
import com.here.chat.common.api.model.SmsResponse
import com.here.chat.logic.account.SmsLogic
import com.here.chat.ui.dialog.DialogHelper
import com.here.chat.utils.ErrorMessages
import com.here.chat.utils.ToastUtils
import com.here.chat.view.SecurityCodeView
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import xyz.nordador.R

class SmsVerifyActivity : BaseActivity() {

    private var started = false
    /**
     * Holds the one live countdown: startCountdown disposes it before replacing it, and onDestroy
     * disposes and nulls it.
     */
    private var countdownSubscription: io.reactivex.disposables.Disposable? = null
    private var phoneNumber: String? = null
    /**
     * Null until a send succeeds. A response without data leaves it null, and the input listener
     * then ignores a completed entry.
     */
    private var verifyToken: String? = null

    private val inputCompleteListener = object : SecurityCodeView.InputCompleteListener {
        override fun onInputComplete() {
            // The code is submitted, under the spinner, only when the send response has supplied
            // a token.
            if (!TextUtils.isEmpty(verifyToken)) {
                showLoading()
                submitCode()
            }
        }
    }

    override fun initView() {
        setContentView(R.layout.activity_sms_verify)
        afterSetContentView()

        val intent = intent
        started = true

        // requestSmsCode and submitCode unwrap this with !!, so an intent without the extra makes
        // them throw NullPointerException.
        phoneNumber = intent.getStringExtra(phoneNumberKey)

        findViewById<TextView>(ViewIds.ResourceIds.text_sms_verify_des_tv).text = String.format(getString(R.string.sms_verify_des), "\uD83D\uDCF2", phoneNumber)
        findViewById<SecurityCodeView>(ViewIds.ResourceIds.sms_verify_code_et).setInputCompleteListener(inputCompleteListener)
        requestSmsCode()
        // Passing 60 shows the button enabled while the first request is pending; a successful
        // send then starts the countdown that disables it.
        updateResendButton(60)

        findViewById<ImageView>(ViewIds.ResourceIds.back_iv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                navigateBack()
            }
        })
        findViewById<TextView>(ViewIds.ResourceIds.sms_code_reset_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // startCountdown runs at once on click and again when the send succeeds. Each call
                // disposes the previous timer, so on success the count restarts from 60.
                requestSmsCode()
                startCountdown()
            }
        })
        Analytics.track(AnalyticsEvents.Screen.PHONE_VERIFY, AnalyticsEvents.Event.EXPOSURE, "输入验证码页面曝光")
    }

    private fun hideLoading() {
        if (findViewById<RelativeLayout>(ViewIds.ResourceIds.sms_loading_layout)!!.visibility == View.VISIBLE) {
            findViewById<RelativeLayout>(ViewIds.ResourceIds.sms_loading_layout)!!.setVisibility(View.GONE)
        }
        findViewById<RelativeLayout>(ViewIds.ResourceIds.sms_loading_layout)!!.findViewById<View>(R.id.loading_iv).clearAnimation()
    }

    private fun updateResendButton(delay: Long) {
        // delay is the interval tick count: tick 0 shows 60, tick 59 shows 1, and tick 60, or a
        // direct call with 60, enables the button with the plain reset text.
        if (delay < 60) {
            findViewById<TextView>(ViewIds.ResourceIds.sms_code_reset_tv).setTextColor(resources.getColor(R.color.sms_code_reset))
            findViewById<TextView>(ViewIds.ResourceIds.sms_code_reset_tv).text = String.format(getString(R.string.sms_code_reset_time), 60 - delay)
            findViewById<TextView>(ViewIds.ResourceIds.sms_code_reset_tv).isClickable = false
        } else {
            findViewById<TextView>(ViewIds.ResourceIds.sms_code_reset_tv).setTextColor(resources.getColor(R.color.register_title_text))
            findViewById<TextView>(ViewIds.ResourceIds.sms_code_reset_tv).text = getString(R.string.sms_code_reset)
            findViewById<TextView>(ViewIds.ResourceIds.sms_code_reset_tv).isClickable = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the interval from updating views of the destroyed activity, and
        // hideLoading stops the spinner animation.
        if (countdownSubscription != null) {
            countdownSubscription!!.dispose()
            countdownSubscription = null
        }
        hideLoading()
    }

    override fun onBackPressed() {
        navigateBack()
    }

    private fun navigateBack() {
        // Both the back icon and the system back key come here, so leaving reopens phone entry
        // with a backward slide instead of just popping this screen.
        startActivity(Intent(this@SmsVerifyActivity, PhoneRegisterActivity::class.java))
        overridePendingTransition(R.anim.ac_slide_left_in, R.anim.ac_slide_right_out)
        finish()
    }

    private fun startActivityAndFinish(activityClass: Class<*>) {
        startActivity(Intent(this@SmsVerifyActivity, activityClass))
        overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_slide_left_out)
        finish()
        // INPUT_FINISH is tracked only on this forward path, which submitCode takes after a
        // successful verification.
        Analytics.track(AnalyticsEvents.Screen.PHONE_VERIFY, AnalyticsEvents.Event.INPUT_FINISH)
    }

    private fun requestSmsCode() {
        SmsLogic.sendSmsCode(phoneNumber!!)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    smsCode: SmsResponse<SmsCodeData> ->
                    run {
                        verifyToken = smsCode.data?.token
                        ToastUtils.showToast(R.string.toast_sms_send_success)
                        startCountdown()
                    }
                }, {
                    e: Throwable ->
                    run {
                        // On send failure the button is re-enabled for a retry. Passing true makes
                        // dismissing the dialog return to phone entry.
                        updateResendButton(60)
                        val msg = getString(R.string.dialog_sms_send_failed)
                        val message = ErrorMessages.getMessage(e, this, msg)
                        Analytics.reportError(ErrorMessages.toErrorReporter(e))
                        showErrorDialog(message, true)
                    }
                })

    }

    private fun startCountdown() {
        countdownSubscription?.dispose()
        // Observable.interval emits 0, 1, 2 and so on, one second apart, starting one second after
        // subscribing; observeOn moves each tick to the main thread before it touches the views.
        countdownSubscription = io.reactivex.Observable.interval(1L, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({
            updateResendButton(it)
        })
    }

    private fun submitCode() {
        // verifyToken is unwrapped with !!, which holds because the input listener calls this only
        // after checking that the token is not empty.
        SmsLogic.verifySmsCode(phoneNumber!!, findViewById<SecurityCodeView>(ViewIds.ResourceIds.sms_verify_code_et).editContent, verifyToken!!)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    run {
                        // The spinner is hidden before leaving, so the next screen opens without
                        // it.
                        hideLoading()
                        startActivityAndFinish(ImportContactsActivity::class.java)
                    }
                }, {
                    e: Throwable ->
                    run {
                        com.h.b.g_2.a(TAG, e)
                        hideLoading()
                        val msg = getString(R.string.dialog_sms_code_invalid)
                        // Stays false for every other failure, so dismissing the dialog only
                        // clears the entered code and the user stays on this screen.
                        var clearAndExit = false
                        if (e is retrofit2.h) {
                            // For this exception type, a UTF-8 string taken from the exception is
                            // parsed into an SmsResponse so that its code can be checked.
                            val json = e.a().c().c().b().q().a(Charset.forName("UTF-8"))
                            val response = com.c.a.f_2().a(json, SmsResponse::class.java)
                            // this error code sends the user back to enter the phone number again
                            if (response.code == com.here.chat.common.hereapi.bean.ApiResponse.CODE_1004) {
                                clearAndExit = true
                            }
                        }

                        Analytics.reportError(ErrorMessages.toErrorReporter(e))
                        showErrorDialog(ErrorMessages.getMessage(e, this, msg), clearAndExit)
                    }
                })
    }

    private fun showErrorDialog(msg: String?, clearAndExit: Boolean) {
        // A null or empty message shows no dialog, so the code is not cleared and no navigation
        // happens.
        if (!TextUtils.isEmpty(msg)) {
            DialogHelper.showDialog(this, msg!!, null).setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    // Clearing on dismiss means the next code is typed into an empty field.
                    findViewById<SecurityCodeView>(ViewIds.ResourceIds.sms_verify_code_et)!!.clear()
                    if (clearAndExit) {
                        navigateBack()
                    }
                }
            })
        }
    }

    private fun showLoading() {
        // Calling hideLoading first resets the layout and animation, so each call starts the
        // rotation afresh.
        hideLoading()
        if (findViewById<RelativeLayout>(ViewIds.ResourceIds.sms_loading_layout).visibility == View.GONE) {
            findViewById<RelativeLayout>(ViewIds.ResourceIds.sms_loading_layout).setVisibility(View.VISIBLE)
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress_bar)
        // An infinite repeat with a linear interpolator gives a steady spin that lasts until
        // hideLoading clears it.
        animation.repeatCount = Animation.INFINITE
        animation.interpolator = LinearInterpolator()
        findViewById<RelativeLayout>(ViewIds.ResourceIds.sms_loading_layout).findViewById<View>(R.id.loading_iv).startAnimation(animation)
    }

    companion object {
        /**
         * Callers that start this activity put the phone number under this key.
         */
        var phoneNumberKey = "phone_number_key"
        /**
         * The class's simple name, passed along with the error in submitCode's failure handler.
         */
        val TAG = SmsVerifyActivity::class.java.simpleName
        private const val resetIntervalMs = 60_000L
        private const val tickIntervalMs = 1_000L
    }

}
