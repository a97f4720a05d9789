/*
 * Shows a one-tap SOS screen that starts in either the "not yet sent" or the "sent" state,
 * depending on whether GuardManager reports an SOS already in progress. Tapping call shows a
 * spinner and hides both buttons. It then runs GuardManager.sendSos on the IO scheduler and
 * handles the result on the main thread. Success sets sosSent and switches to the sent layout.
 * Failure shows a toast and brings the buttons back for another try. The sosSent and contact
 * fields are shared between initContent, the result callbacks, showSosSent and onResume.
 */
package com.here.chat.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator

import com.here.chat.R
import com.here.chat.logic.manager.GuardManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_one_key_help.*

class OneKeyHelpActivity : BaseActivity(), BaseActivity.EntranceMarker {

    // True once an SOS is known to be in progress or was sent from this screen; onResume reads it
    // so it does not overwrite the sent description.
    private var sosSent = false
    // Emergency contact's name, or an empty string when the contact info, its data or its name is
    // null; it fills both the pre-send and the sent description.
    private var contact = ""

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_one_key_help)
        setTransparentStatusBar()
        checkFromNotification()

        // When an SOS is already being sent, the screen opens directly in the sent state and the
        // call button never appears.
        sosSent = GuardManager.hasSosSending()
        contact = GuardManager.getEmergencyContactInfo()?.data?.name ?: ""

        if (sosSent) {
            showSosSent()
        }

        tv_cancel.setOnClickListener {
            finish()
            StatSdk.trackPageEventWithContent(StatConstants.Pages.ONE_KEY_HELP, StatConstants.OneKeyHelp.CLOSE, "尚未求救")
        }

        tv_i_know.setOnClickListener {
            finish()
            StatSdk.trackPageEventWithContent(StatConstants.Pages.ONE_KEY_HELP, StatConstants.OneKeyHelp.CLOSE, "已求救")
        }

        tv_call.setOnClickListener {
            // Hiding call and cancel while the request runs stops a second send; the buttons
            // return only on failure.
            showLoading()
            hideButtons()
            StatSdk.trackPageEventWithContent(StatConstants.Pages.ONE_KEY_HELP, StatConstants.OneKeyHelp.SEND_HELP, "点击 <发送求救>")
            GuardManager.sendSos()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The result can arrive after the screen has closed, so view updates are
                        // skipped in that case.
                        if (this.isDestroyed || this.isFinishing) return@subscribe
                        sosSent = true
                        hideLoading()
                        showSosSent()
                    }, {
                        // The error is logged before the lifecycle check, so failures are recorded
                        // even when the screen is already gone.
                        DaltaviaLog.logException(TAG, it)
                        if (this.isDestroyed || this.isFinishing) return@subscribe
                        ToastUtil.showShort(ErrorHandler.getErrorMessage(it, this, R.string.error_network_problem))
                        hideLoading()
                        // Call and cancel become visible again so the user can retry or leave.
                        showRetryButtons()
                    })
        }
    }

    private fun hideButtons() {
        tv_call.visibility = View.GONE
        tv_cancel.visibility = View.GONE
    }

    private fun showRetryButtons() {
        tv_call.visibility = View.VISIBLE
        tv_cancel.visibility = View.VISIBLE
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Runs the same notification check as initContent when the activity receives a new intent.
        checkFromNotification()
    }

    private fun checkFromNotification() {
        if (intent.getBooleanExtra("key_is_from_notification", false)) {
            DaltaviaLog.debug(TAG, "is form notification")
            StatSdk.trackPageEvent(StatConstants.Pages.NOTIFICATION, StatConstants.Notification.ONE_KEY_HELP)
        }
    }

    private fun showLoading() {
        ll_loading_view.visibility = View.VISIBLE
        // A new rotation is loaded on each call and set to repeat with a linear rate until
        // hideLoading clears it.
        val rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress_bar)!!
        rotateAnim.interpolator = LinearInterpolator()
        rotateAnim.repeatCount = Animation.INFINITE
        rotateAnim.repeatMode = Animation.RESTART
        iv_loading.startAnimation(rotateAnim)
    }

    private fun hideLoading() {
        // INVISIBLE rather than GONE keeps the loading area's space in the layout.
        ll_loading_view.visibility = View.INVISIBLE
        iv_loading.clearAnimation()
    }

    private fun showSosSent() {
        tv_call.visibility = View.GONE
        tv_cancel.visibility = View.GONE
        tv_i_know.visibility = View.VISIBLE
        iv_sos_icon.setImageResource(R.drawable.ic_one_key_help_success)
        tv_send_sos_title.setTextColor(resources.getColor(R.color.white))
        tv_send_sos_desc.setTextColor(resources.getColor(R.color.white))
        // The contact name is inserted into the sent description; if no name is known, an empty
        // string is inserted.
        tv_send_sos_desc.text = getString(R.string.one_key_help_sended_desc, contact)
        tv_send_sos_title.text = getString(R.string.one_key_help_sended_title)
    }

    override fun onResume() {
        super.onResume()
        // Every resume restores the pre-send description with the contact name unless redirected
        // is set or an SOS was sent, so the text from showSosSent survives a resume.
        if (!redirected && !sosSent) {
            tv_send_sos_desc.text = getString(R.string.one_key_help_decs, contact)
        }
    }

    override fun onPause() {
        super.onPause()
        if (redirected) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        private const val TAG = "OneKeyHelpActivity"
    }
}
