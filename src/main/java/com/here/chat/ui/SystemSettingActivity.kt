/*
 * Builds the settings screen: each row opens another screen, runs a confirmed logout, starts an
 * update check or toggles a saved preference. Navigation pairs a slide-in transition on open with
 * the slide-out applied in the overridden finish. Logout runs LoginManager.logout on an IO thread
 * and handles the result on the main thread. The sound and vibration switches write the same
 * PrefsManager keys that are read back to set their initial state. Update results arrive through
 * one CheckUpdateListener instance, and five toolbar taps reveal a hidden log-sharing button.
 */
package com.here.chat.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.here.chat.MainModule
import com.here.chat.R
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.InitManager
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.util.LogUploader
import com.here.chat.util.ToastUtil
import com.here.chat.view.AutoCollapsingToolbarLayout
import com.daltavia.utils.NetworkUtils
import com.daltavia.utils.DaltaviaLog
import com.suke.widget.SwitchButton
import com.melrelor.checkupdate.UpdateChecker
import com.melrelor.checkupdate.UpdateInfo

class SystemSettingActivity : BaseActivity(), BaseActivity.EntranceMarker {
    companion object {
        private val TAG = "SystemSettingActivity"
    }

    private val checkUpdateListener: CheckUpdateListener


    /**
     * Counts toolbar taps for this activity instance and is never reset.
     */
    private var clickCount = 0

    /**
     * The inner listener needs the outer instance, so it is created once here and reused for every
     * update check.
     */
    init {
        this.checkUpdateListener = CheckUpdateListener()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_system_setting)

        setTransparentStatusBar()

        findViewById<RelativeLayout>(R.id.autoBootSettingRl).setOnClickListener {
            startActivity(Intent(this@SystemSettingActivity, AutoBootGuideActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
        }

        findViewById<RelativeLayout>(R.id.btn_help_and_feedback).setOnClickListener {
            startActivity(Intent(this@SystemSettingActivity, TucaoActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
        }

        findViewById<RelativeLayout>(R.id.btn_about).setOnClickListener {
            startActivity(Intent(this@SystemSettingActivity, AboutActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)

        }

        findViewById<RelativeLayout>(R.id.btn_logout).setOnClickListener {
            // The lambda runs for every dialog button, so only the positive button proceeds with
            // logout.
            CommonDialogs.showConfirmDialog(this@SystemSettingActivity, getString(R.string.confirm_logout)) {
                _: DialogInterface, which: Int ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Passes false as the third argument and keeps a reference so that both the
                    // success path and the error path can dismiss the dialog.
                    val progressDialog = CommonDialogs.showLoadingDialog(this@SystemSettingActivity, R.string.tip_exiting, false)
                    // Logout runs on the IO scheduler and its result is observed on the main
                    // thread, because the callbacks start activities and touch dialogs.
                    LoginManager.logout().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({
                        IMSDKManager.setLoginStatus(IMSDKManager.LOGIN_STATUS.INIT)
                        startActivity(Intent(MainModule.context, LoginActivity::class.java))
                        // LoginActivity is started before the other activities are closed.
                        InitManager.finishAllButRoot()
                        // Calls finish only if this activity is not already finishing, which also
                        // avoids running the overridden finish and its exit animation a second
                        // time.
                        if (!isFinishing())
                            finish()
                        progressDialog.dismiss()
                    }) { throwable: Throwable ->
                        progressDialog.dismiss()
                        LoginManager.handleError(throwable)
                    }
                }
            }

        }

        findViewById<Button>(R.id.setting_btn_back).setOnClickListener { finish() }

        findViewById<RelativeLayout>(R.id.btn_check_update).setOnClickListener {
            // Without a usable network, a toast is shown and no check is made. Otherwise results
            // come back asynchronously through checkUpdateListener.
            if (!NetworkUtils.isNetworkUseable(this)) {
                ToastUtil.showShort(getString(R.string.dialog_network_error))
            } else {
                ToastUtil.showLong(getString(R.string.toast_checking_app_apdate))
                UpdateChecker.getInstance().checkUpdate(packageName, this@SystemSettingActivity, checkUpdateListener, false)
            }
        }

        findViewById<SwitchButton>(R.id.sound_switch_btn)
                .setOnCheckedChangeListener(SoundSwitchListener)
        findViewById<SwitchButton>(R.id.vibration_switch_btn)
                .setOnCheckedChangeListener(VibrationSwitchListener)

        findViewById<AutoCollapsingToolbarLayout>(R.id.collapsing_toolbar_layout).setOnClickListener {
            // Example: the first tap leaves 4 in the toast, the fourth leaves 1, and the fifth
            // shows send_log. Further taps keep it visible and show no toast.
            clickCount++
            if (clickCount >= 5) {
                findViewById<TextView>(R.id.send_log).setVisibility(View.VISIBLE)
            } else {
                ToastUtil.showShort(getString(R.string.enable_send_log_btn, 5 - clickCount))
            }
        }

        //隐藏发送日志
        findViewById<TextView>(R.id.send_log).setOnClickListener {
            LogUploader.shareLogFile(this@SystemSettingActivity)
        }

        // Reads the checker's state only once, at creation, so the badge does not change while
        // this screen stays open.
        if (UpdateChecker.getInstance().hasUpdate()) {
            findViewById<ImageView>(R.id.icon_new_version).setVisibility(View.VISIBLE)
        } else {
            findViewById<ImageView>(R.id.icon_new_version).setVisibility(View.INVISIBLE)
        }

        // The string resource is a format template, and the app name fills its placeholder.
        findViewById<TextView>(R.id.about_text).setText(String.format(getString(R.string.setting_about), getString(R.string.app_name)))

        findViewById<SwitchButton>(R.id.sound_switch_btn).setChecked(
                PrefsManager.getBoolean("sound_switch", true))
        findViewById<SwitchButton>(R.id.vibration_switch_btn).setChecked(
                PrefsManager.getBoolean("vibration_switch", true))

        findViewById<AutoCollapsingToolbarLayout>(R.id.collapsing_toolbar_layout).setCollapsedTitleTypeface(Typeface.DEFAULT_BOLD)
        findViewById<AutoCollapsingToolbarLayout>(R.id.collapsing_toolbar_layout).setExpandedTitleTypeface(Typeface.DEFAULT_BOLD)
    }

    /**
     * Applies the slide-out transition on every exit, including the back button and logout.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out)
    }

    /**
     * The listeners keep no state, so singleton objects are enough. Each one saves the switch's
     * new value under the key read in initContent.
     */
    private object SoundSwitchListener : SwitchButton.OnCheckedChangeListener {
        override fun onCheckedChanged(view: SwitchButton, checked: Boolean) {
            PrefsManager.putBoolean("sound_switch", checked)
        }
    }

    private object VibrationSwitchListener : SwitchButton.OnCheckedChangeListener {
        override fun onCheckedChanged(view: SwitchButton, checked: Boolean) {
            PrefsManager.putBoolean("vibration_switch", checked)
        }
    }

    private inner class CheckUpdateListener : UpdateChecker.UpdateListener {
        override fun onStatus(updateStatus: Int) {
            DaltaviaLog.debug(TAG, "checkUpdateListener onUpdate = " + updateStatus)
            // Only status 3 gives feedback, and only while the activity is neither finishing nor
            // destroyed. Every other status is only logged.
            if (!isFinishing && !isDestroyed && updateStatus == 3) {
                ToastUtil.showShort(getString(R.string.toast_app_is_new))
            }
        }

        /**
         * The update info is only logged here.
         */
        override fun onUpdateInfo(updateInfo: UpdateInfo?) {
            DaltaviaLog.debug(TAG, "checkUpdateListener onUpdateInfo = " + updateInfo)
        }
    }
}
