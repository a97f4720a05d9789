/*
 * Shows a setup guide with rows for ignoring battery optimizations, auto-start, background running
 * and, on OPPO devices above API 22, a background-lock hint, each row with a button that leads
 * toward the matching setting. For the auto-start and background rows, initContent asks
 * PermissionHelper for an adapter type. A non-zero type sends clicks through
 * PermissionHelper.requestPermission, and permissionCallback greys the button out on success. A
 * zero type falls back to an AutoStartManager dialog, or hides the row when no manager exists. The
 * battery row is refreshed in onResume, and StatSdk records each choice and outcome.
 */
package com.here.chat.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.here.chat.R
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.PlainTextDialog
import com.here.daemon.AutoStartManager
import com.daltavia.utils.DaltaviaLog
import pelmelix.common.module.pgsdk.RequestCallback
import unnamed.PermissionHelper

/**
 * 自启动功能引导页面
 */
class AutoBootGuideActivity : BaseActivity() {
    private val TAG = "AutoBootGuideActivity"
    /**
     * 自启动权限的状态
     */
    private var autoStartState: Int = 0
    /**
     * 后台运行权限的状态
     */
    private var backgroundState: Int = 0

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_auto_boot_guide)
        setTransparentStatusBar()

        findViewById<Button>(R.id.btn_ignore_battery).setOnClickListener { PermissionHelper.requestIgnoreBatteryOptimizations(this) }

        // On OPPO above API 22 the adapter result is forced to 0, so the row always takes the
        // AutoStartManager fallback path there.
        autoStartState = PermissionHelper.getAdapterType(4)
        if (Build.BRAND == "OPPO" && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            autoStartState = 0
        }
        // Zero selects the fallback: a null AutoStartManager.autoStart hides the whole row;
        // otherwise the click opens a dialog built from that manager and logs ADAPTER_ALTERNATIVE.
        if (autoStartState == 0) {
            val autoStartManager = AutoStartManager.autoStart
            if (autoStartManager == null) {
                findViewById<RelativeLayout>(R.id.item_auto_start).visibility = View.GONE
            } else {
                findViewById<Button>(R.id.btn_auto_start).setOnClickListener {
                    showGotoSettingDialog(autoStartManager, this@AutoBootGuideActivity)
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.AUTO_START_GUIDE, StatConstants.AutoStartGuide.ADAPTER_ALTERNATIVE, "只有备选方案")
                }
            }
        } else {
            // The button stays active as "go to setting" only while hasPermissions(4) is false; if
            // access is already held it starts disabled, so the listener set next cannot fire.
            updateButtonState(findViewById<View>(R.id.btn_auto_start) as Button, !PermissionHelper.hasPermissions(4))
            findViewById<Button>(R.id.btn_auto_start).setOnClickListener { PermissionHelper.requestPermission(this@AutoBootGuideActivity, 4, permissionCallback) }
        }


        // Same decision as for auto-start, but with adapter type 3 and
        // AutoStartManager.backgroundStart backing the background row.
        backgroundState = PermissionHelper.getAdapterType(3)
        if (Build.BRAND == "OPPO" && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            backgroundState = 0
        }
        if (backgroundState == 0) {
            val backgroundStart = AutoStartManager.backgroundStart
            if (backgroundStart == null) {
                findViewById<RelativeLayout>(R.id.item_background).visibility = View.GONE
            } else {
                findViewById<Button>(R.id.btn_background).setOnClickListener {
                    showGotoSettingDialog(backgroundStart, this@AutoBootGuideActivity)
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.AUTO_START_GUIDE, StatConstants.AutoStartGuide.ADAPTER_ALTERNATIVE, "只有备选方案")
                }
            }
        } else {
            updateButtonState(findViewById<View>(R.id.btn_background) as Button, !PermissionHelper.hasPermissions(3))
            findViewById<Button>(R.id.btn_background).setOnClickListener { PermissionHelper.requestPermission(this@AutoBootGuideActivity, 3, permissionCallback) }
        }

        // This is the same OPPO condition that zeroed both states above, so these devices get the
        // lock-background hint in place of an adapter flow.
        if (Build.BRAND == "OPPO" && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            findViewById<RelativeLayout>(R.id.item_lock_background).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btn_lock_background).setOnClickListener {
            val dialog = PlainTextDialog(this@AutoBootGuideActivity)
            dialog.setTitle(R.string.set_lock_background)
            dialog.setYesButtonText(getString(R.string.one_key_help_send_success))
            // With dismissOnClick off, the listener must close the dialog itself; it does so for
            // any button.
            dialog.dismissOnClick = false
            dialog.listener = { dialogInterface: DialogInterface?, _: Int ->
                dialogInterface!!.dismiss()
            }
            dialog.show()
        }

        findViewById<TextView>(R.id.setting_later_btn).setOnClickListener {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.AUTO_START_GUIDE, StatConstants.AutoStartGuide.SETTING_LATER, "稍后再说")
            finish()
        }
        // The extra flag asks TucaoActivity to show its battery-related content.
        findViewById<TextView>(R.id.tips).setOnClickListener {
            val intent = Intent(this@AutoBootGuideActivity, TucaoActivity::class.java)
            intent.putExtra("IS_SHOW_ABOUT_BATTERY", true)
            startActivity(intent)
        }
    }

    /**
     * Reads only the first entry of permissions and results. Results 1, -1, 0 and 2 are logged as
     * asked, denied, granted and unknown; any other value is ignored. Only 0 touches the UI: for
     * example, permissions [3] with results [0] disables btn_background and logs
     * BACKGROUND_STATE_GRANTED, while [4] with [0] does the same for btn_auto_start.
     */
    private val permissionCallback: RequestCallback = object : RequestCallback {
        override fun onCallback(permissions: IntArray, results: IntArray) {
            when (results[0]) {
                1 -> {
                    DaltaviaLog.debug("HomeActivity", "permissions:" + permissions[0] + " , asking")
                    StatSdk.trackPageEventWithContent(
                        StatConstants.Pages.AUTO_START_GUIDE,
                        StatConstants.AutoStartGuide.SETTING_RESULT, "STATE_ASKED"
                    )
                }
                -1 -> {
                    DaltaviaLog.debug("HomeActivity", "permissions:" + permissions[0] + " , reject")
                    StatSdk.trackPageEventWithContent(
                        StatConstants.Pages.AUTO_START_GUIDE,
                        StatConstants.AutoStartGuide.SETTING_RESULT, "STATE_DENIED"
                    )
                }
                0 -> {
                    DaltaviaLog.debug("HomeActivity", "permissions:" + permissions[0] + " , success")
                    if (permissions[0] == 4) {
                        refreshButton(this@AutoBootGuideActivity, findViewById<View>(R.id.btn_auto_start) as Button)
                        StatSdk.trackPageEventWithContent(
                            StatConstants.Pages.AUTO_START_GUIDE,
                            StatConstants.AutoStartGuide.SETTING_RESULT, "AUTO_START_STATE_GRANTED"
                        )
                    }

                    if (permissions[0] == 3) {
                        refreshButton(this@AutoBootGuideActivity, findViewById<Button>(R.id.btn_background) as Button)
                        StatSdk.trackPageEventWithContent(
                            StatConstants.Pages.AUTO_START_GUIDE,
                            StatConstants.AutoStartGuide.SETTING_RESULT, "BACKGROUND_STATE_GRANTED"
                        )
                    }
                }
                2 -> {
                    DaltaviaLog.error("HomeActivity", "permissions:" + permissions[0] + " , unknown error")
                    StatSdk.trackPageEventWithContent(
                        StatConstants.Pages.AUTO_START_GUIDE,
                        StatConstants.AutoStartGuide.SETTING_RESULT, "STATE_UNKNOWN"
                    )
                }
            }
        }
    }

    companion object {

        /**
         * Lets the companion's static context reach the activity's private updateButtonState;
         * false always renders the "already set" disabled look.
         */
        private fun refreshButton(activity: AutoBootGuideActivity, button: Button) {
            activity.updateButtonState(button, false)
        }

        /**
         * The dialog does not close on its own. Positive closes it only when manager.isSupported
         * returns false, then shows the failure dialog; otherwise it stays open. Negative
         * ("already set") just closes it.
         */
        private fun showGotoSettingDialog(manager: AutoStartManager, activity: AutoBootGuideActivity) {
            val dialog = PlainTextDialog(activity)
            dialog.setTitleText(manager.message)
            dialog.setYesButtonText(activity.getString(R.string.goto_setting))
            dialog.setNoButtonText(R.string.already_setting)
            dialog.dismissOnClick = false
            dialog.listener = { dialog1: DialogInterface?, which: Int ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (!manager.isSupported(activity)) {
                        dialog1!!.dismiss()
                        showAutoBootFailedDialog(activity)
                    }
                }
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog1!!.dismiss()
                }
            }
            dialog.show()
        }

        /**
         * dismissOnClick is left untouched here, and both buttons are routed to
         * howToAutoBootCallback.
         */
        private fun showAutoBootFailedDialog(activity: AutoBootGuideActivity) {
            val dialog = PlainTextDialog(activity)
            dialog.setTitleText(activity.getString(R.string.dialog_desc_auto_boot_failed))
            dialog.setYesButtonText(activity.getString(R.string.dialog_how_to_auto_boot))
            dialog.setNoButtonText(R.string.dlg_btn_txt_cancel)

            dialog.listener = activity.howToAutoBootCallback
            dialog.show()
        }
    }

    //更新按钮显示
    private fun updateButtonState(button: Button, state: Boolean) {
        // True means the user still has to act, so the button is enabled; false shows the
        // finished, disabled style.
        if (state) {
            button.background = resources.getDrawable(R.drawable.selector_guide_finish_btn)
            button.setTextColor(resources.getColor(R.color.white))
            button.setText(R.string.goto_setting)
            button.isEnabled = true
        } else {
            button.background = resources.getDrawable(R.drawable.selector_guided_btn)
            button.setTextColor(resources.getColor(R.color.btn_disable_text_color))
            button.setText(R.string.already_setting)
            button.isEnabled = false
        }
    }

    /**
     * Runs on every return to the page, so after the user comes back from the system battery
     * screen the button reflects the new state. Battery-optimization exemption exists only from
     * API 23, so the row is hidden below that.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT < 23) {
            findViewById<RelativeLayout>(R.id.item_ignore_battery).visibility = View.GONE
        } else {
            if (PermissionHelper.isIgnoringBatteryOptimizations) {
                updateButtonState(findViewById<View>(R.id.btn_ignore_battery) as Button, false)
            } else {
                updateButtonState(findViewById<View>(R.id.btn_ignore_battery) as Button, true)
            }
        }
    }

    /**
     * Only the positive button does anything here, opening TucaoActivity with the flag that asks
     * it to show its auto-boot help.
     */
    private val howToAutoBootCallback = { _: DialogInterface?, result: Int ->
        if (result == DialogInterface.BUTTON_POSITIVE) {
            val intent = Intent(this@AutoBootGuideActivity, TucaoActivity::class.java)
            intent.putExtra("IS_SHOW_HOW_TO_AUTO_BOOT", true)
            startActivity(intent)
        }
    }



}
