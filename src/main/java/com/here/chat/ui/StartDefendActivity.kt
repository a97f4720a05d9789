/*
 * Lets the user configure and start a guard session: they pick an activity type in a four-way
 * selector and a duration chip, with the choices restored from and saved to PrefsManager. Start
 * calls GuardManager.startGuardMode2 on the io scheduler and handles the result on the main
 * thread. On success it opens DefendMapActivity. A 1301 status sends the user to
 * AddDefendContactActivity instead. The duration chip state lives in timeType and customMinutes,
 * which setTimeType, updateTimeView and setCustomMinutes keep in step, and each of them writes
 * back to preferences as it changes.
 */
package com.here.chat.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.manager.GuardManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.CustomTImeInputDialog
import com.here.chat.util.ErrorHandler
import com.here.chat.util.NavigationBarUtil
import com.here.chat.util.ToastUtil
import com.here.chat.view.FourSelectButton
import com.daltavia.utils.DaltaviaLog
import com.zhy.autolayout.AutoLinearLayout
import com.zhy.autolayout.AutoRelativeLayout

/**
 * 开始一次守护模式
 */
class StartDefendActivity : BaseActivity(), BaseActivity.EntranceMarker {

    /**
     * Chip index: 1, 2 and 3 are the fixed 30, 60 and 120 chips and 4 is the custom chip. The
     * initial 2 matches the preference default, so when the restored value is also 2 no deselect
     * pass runs.
     */
    private var timeType = 2 //1,2,3,4 换算下来正好， 30，60，120，自定义

    /**
     * Created on first showLoading and then reused for every later request.
     */
    private var loadingDialog: Dialog? = null

    /**
     * Custom amount, capped at 24 by setCustomMinutes; 0 means none is set. It is zeroed whenever
     * the custom chip loses selection.
     */
    private var customMinutes: Int = 0

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_start_defend)
        setTransparentStatusBar()

        findViewById<TextView>(R.id.tv_protect_help).setOnClickListener {
            startActivity(Intent(this@StartDefendActivity, GuardUsedHelpActivity::class.java))
            StatSdk.trackPageEvent(StatConstants.Pages.START_GUARD,
                    StatConstants.StartGuard.HELP)
        }

        // The previous item is restyled to its small look before the new one gets the big look and
        // its index is saved.
        findViewById<FourSelectButton>(R.id.select_mode_layout).setOnChildSelectListener { v, index, lastView, lastIndex ->
            DaltaviaLog.debug(TAG, "on child select index =$index")
            //deselect last view
            deselectDoingType(lastIndex, lastView)
            selectDoingType(index, v)
        }

        findViewById<TextView>(R.id.tv_30_min).setOnClickListener { selectTimeType(1) }
        findViewById<TextView>(R.id.tv_60_min).setOnClickListener { selectTimeType(2) }
        findViewById<TextView>(R.id.tv_120_min).setOnClickListener { selectTimeType(3) }
        // The custom chip does not select itself here; it is selected only after the dialog
        // returns a non-empty value.
        findViewById<TextView>(R.id.tv_mine_min).setOnClickListener {
            showCustomTimeDialog()
        }

        findViewById<ImageView>(R.id.close_iv).setOnClickListener {
            StatSdk.trackPageEvent(StatConstants.Pages.START_GUARD,
                    StatConstants.StartGuard.CLOSE)
            finish()
        }

        findViewById<ImageView>(R.id.ic_set_protect_man).setOnClickListener {
            startActivity(Intent(this@StartDefendActivity, AddDefendContactActivity::class.java))
            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)

            StatSdk.trackPageEventWithContent(StatConstants.Pages.START_GUARD,
                    StatConstants.StartGuard.ADD_GUARD_CONTACT, "主动设置或修改")
        }

        findViewById<TextView>(R.id.tv_start_protect).setOnClickListener {
            //call network
            showLoading()
            // The selector's current index is mapped to a GuardType, and any index outside 0..3
            // becomes OTHER.
            val type = toGuardType(findViewById<FourSelectButton>(R.id.select_mode_layout).getCurrentView())
            val duration = getDurationSeconds()
            GuardManager.startGuardMode2(type, duration)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({
                        // The request can finish after the user has left the screen, so the UI is
                        // only touched while the activity is still alive.
                        if (!isDestroyed && !isFinishing) {
                            hideLoading()
                            showStartToast()
                            //go to 地图界面
                            val intent = Intent(this@StartDefendActivity, DefendMapActivity::class.java)
                            // The map screen receives key_is_start=true, and this screen then
                            // finishes.
                            intent.putExtra("key_is_start", true)
                            startActivity(intent)
                            overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)

                            StatSdk.trackPageEventWithContent(StatConstants.Pages.START_GUARD,
                                    StatConstants.StartGuard.START_BE_PROTECT, "$type|$duration")
                            finish()
                        }
                    }) { e ->
                        DaltaviaLog.logException(TAG, e)
                        if (!isDestroyed && !isFinishing) {
                            hideLoading()
                            val response = ErrorHandler.parseHttpError(e)
                            // Status 1301 means no guard contact is set yet. The chosen type name
                            // and duration are forwarded so the contact screen has them, and the
                            // generic error toast is skipped by returning early.
                            if (response != null && response.status == ApiResponse.CODE_1301) {
                                //需要先设置守护联系人
                                AddDefendContactActivity.start(this@StartDefendActivity, type.name, duration)
                                StatSdk.trackPageEventWithContent(StatConstants.Pages.START_GUARD,
                                        StatConstants.StartGuard.ADD_GUARD_CONTACT, "开始守护时 (尚未设置)")
                                return@subscribe
                            }
                            // All other failures show a parsed message, with error_network_problem
                            // as the fallback text.
                            ToastUtil.showShort(ErrorHandler.getErrorMessage(e, this@StartDefendActivity, R.string.error_network_problem))
                        }
                    }
        }

        //set last saves
        val lastTimeType = PrefsManager.getInt("defend_last_defend_time_type", 2)
        // The saved custom amount must be loaded before selectTimeType below, so that a restored
        // custom chip shows the right number in its label.
        customMinutes = PrefsManager.getInt("defend_last_defend_time", 0)
        val lastDoingType = PrefsManager.getInt("defend_last_doing_type", 0)

        // Only index 0 is styled by hand below; applyDoingType also re-saves 0 as the last doing
        // type.
        findViewById<FourSelectButton>(R.id.select_mode_layout).defualtViewIndex = lastDoingType
        //手动模拟一次
        if (lastDoingType == 0) {
            applyDoingType(findViewById<FourSelectButton>(R.id.select_mode_layout).getCurrentView(), findViewById<FourSelectButton>(R.id.select_mode_layout).getSelectView())
        }

        // When the restored type is 4, the previous chip (60) is deselected first. Because that
        // chip is not the custom one, customMinutes is not reset.
        selectTimeType(lastTimeType)
        // On devices with a navigation bar, other than the vivo brand, fixed top and left margins
        // replace the layout margins. AutoUtils.auto is then run on each changed view so the
        // autolayout library rescales them.
        if (NavigationBarUtil.hasNavigationBar(this)!! && Build.BRAND != "vivo") {
            //第一个 layout
            run {
                val params = AutoLinearLayout.LayoutParams(
                        findViewById<TextView>(R.id.tv_protect_help).layoutParams)
                params.topMargin = 10
                findViewById<TextView>(R.id.tv_protect_help).layoutParams = params
            }
            //第二个 layout
            run {
                val params = AutoLinearLayout.LayoutParams(
                        findViewById<TextView>(R.id.tv_start_protect).layoutParams)
                params.topMargin = 65
                findViewById<TextView>(R.id.tv_start_protect).layoutParams = params
            }
            //第三个 layout
            run {
                val params = AutoLinearLayout.LayoutParams(
                        findViewById<HorizontalScrollView>(R.id.layout_time_select).layoutParams)
                params.topMargin = 50
                findViewById<HorizontalScrollView>(R.id.layout_time_select).layoutParams = params
            }
            val params = AutoRelativeLayout.LayoutParams(
                    findViewById<TextView>(R.id.start_protect_title).layoutParams)
            params.topMargin = 100
            params.leftMargin = 40
            findViewById<TextView>(R.id.start_protect_title).layoutParams = params

            com.zhy.autolayout.utils.AutoUtils.auto(findViewById<TextView>(R.id.start_protect_title))
            com.zhy.autolayout.utils.AutoUtils.auto(findViewById<HorizontalScrollView>(R.id.layout_time_select))
            com.zhy.autolayout.utils.AutoUtils.auto(findViewById<TextView>(R.id.tv_protect_help))
            com.zhy.autolayout.utils.AutoUtils.auto(findViewById<TextView>(R.id.tv_start_protect))
        }

    }

    /**
     * The old chip is restyled only when the type really changes. Reselecting the custom chip
     * therefore keeps customMinutes, while moving from 4 to any other type clears it to 0 through
     * updateTimeView.
     */
    private fun setTimeType(type: Int) {
        if (type != timeType) {
            updateTimeView(getTimeTypeView(timeType), false)
        }
        timeType = type
        updateTimeView(getTimeTypeView(timeType), true)
        //save time type
        PrefsManager.putInt("defend_last_defend_time_type", type)

    }

    /**
     * Returns null for any type outside 1..4, and updateTimeView then does nothing.
     */
    private fun getTimeTypeView(type: Int): TextView? {
        return when (type) {
            1 -> findViewById(R.id.tv_30_min)
            2 -> findViewById(R.id.tv_60_min)
            3 -> findViewById(R.id.tv_120_min)
            4 -> findViewById(R.id.tv_mine_min)
            else -> null
        }
    }

    private fun updateTimeView(view: TextView?, select: Boolean) {
        if (view == null)
            return
        if (select) {
            view.setTextColor(resources.getColor(R.color.white))
            view.setBackgroundResource(R.drawable.shape_bg_defend_time_select)
            // Only the custom chip changes its label, which is filled with the current
            // customMinutes when selected.
            if (view == findViewById<View>(R.id.tv_mine_min))
                view.text = getString(R.string.start_defend_time_self_set_select, customMinutes)

        } else {
            view.setTextColor(resources.getColor(R.color.protect_time_text_unselect))
            view.setBackgroundResource(R.drawable.shape_bg_protect_time_normal)
            if (view == findViewById<View>(R.id.tv_mine_min)) {
                view.text = getString(R.string.start_defend_time_self_set)
                // Deselecting the custom chip also zeroes and persists customMinutes, so the next
                // dialog opens without a prefilled value.
                setCustomMinutes(0)
            }
        }
    }

    private fun selectTimeType(type: Int) {
        setTimeType(type)
    }

    private fun dismissLoading() {
        loadingDialog?.dismiss()
    }

    private fun showLoading() {
        if (loadingDialog == null)
            loadingDialog = CommonDialogs.showLoadingDialog(
                    this@StartDefendActivity, R.string.dlg_txt_loading, false)
        // The single dialog instance is shown again on each call.
        loadingDialog!!.show()
    }

    private fun hideLoading() {
        dismissLoading()
    }

    override fun finish() {
        super.finish()
        // Every finish, whether from close or after a successful start, plays the slide-right-out
        // exit animation.
        overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out)
    }

    private fun updateUI() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // The loading dialog is dismissed here only when redirected is false.
        if (!redirected)
            dismissLoading()

    }

    private fun showStartToast() {
        // The toast offset is scaled from 390 by autolayout's percent height. reset is called
        // right after the custom view is shown.
        ToastUtil.setYOffset(com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(390))
        ToastUtil.showView((this).layoutInflater.inflate(R.layout.toast_view_start_guard, null))
        ToastUtil.reset()
    }

    override fun onResume() {
        super.onResume()
        if (redirected)
            updateUI()
    }

    /**
     * 进行守护消耗时间
     */
    private fun getDefaultDuration(): Int {
        // Returns seconds. For example, type 1 gives 1800 and type 3 gives 7200. Type 4 multiplies
        // customMinutes by 3600, so a value of 2 gives 7200 and the cap of 24 gives 86400. Unknown
        // types give 3600.
        return when (timeType) {
            1 -> 60 * 30
            2 -> 60 * 60
            3 -> 60 * 120
            4 -> customMinutes * 60 * 60
            else -> 60 * 60
        }
    }

    private fun getDurationSeconds(): Int {
        return getDefaultDuration()
    }

    /**
     * Values of 24 or more are clamped to 24, so an input of 30 is stored and used as 24. The
     * stored value is what initContent restores.
     */
    private fun setCustomMinutes(customMinutes: Int) {
        this.customMinutes = customMinutes
        if (this.customMinutes >= 24)
            this.customMinutes = 24

        PrefsManager.putInt("defend_last_defend_time", this.customMinutes)

    }

    private fun selectDoingType(index: Int, view: View) {
        applyDoingType(index, view)
    }

    private fun applyDoingType(index: Int, view: View) {
        //save preference
        PrefsManager.putInt("defend_last_doing_type", index)
        when (index) {
            //打车
            0 -> setDoingItemStyle(view, R.drawable.shape_bg_defend_set_doing_big, R.id.ic_taking_taxi, R.drawable.ic_taking_taxi_big,
                    R.id.tv_taking_taxi, R.color.defend_doing_select_text)
            //遇见陌生人
            1 -> setDoingItemStyle(view, R.drawable.shape_bg_defend_set_doing_big, R.id.ic_meet_stranger, R.drawable.ic_meet_stranger_big,
                    R.id.tv_meet_stranger, R.color.defend_doing_select_text)
            //晚上独自走路
            2 -> setDoingItemStyle(view, R.drawable.shape_bg_defend_set_doing_big, R.id.ic_walk_in_night, R.drawable.ic_walk_in_night_big,
                    R.id.tv_walk_in_night, R.color.defend_doing_select_text)
            //其他
            3 -> setDoingItemStyle(view, R.drawable.shape_bg_defend_set_doing_big, R.id.ic_doing_other, R.drawable.ic_doing_other_big,
                    R.id.tv_doing_other, R.color.defend_doing_select_text)
            else -> {
            }
        }
    }

    /**
     * selectRes and txtRes are child ids looked up inside v, so v must be the item view that
     * contains them.
     */
    private fun setDoingItemStyle(v: View, backgroundResId: Int, selectRes: Int, visibleRes: Int, txtRes: Int, color: Int) {
        v.setBackgroundResource(backgroundResId)
        v.findViewById<ImageView>(selectRes).setImageResource(visibleRes)
        v.findViewById<TextView>(txtRes).setTextColor(resources.getColor(color))
    }

    private fun deselectDoingType(index: Int, view: View) {
        when (index) {
        //打车
            0 -> setDoingItemStyle(view, R.drawable.shape_bg_defend_set_doing_small, R.id.ic_taking_taxi, R.drawable.ic_taking_taxi_small,
                    R.id.tv_taking_taxi, R.color.defend_doing_unselect_text)
        //遇见陌生人
            1 -> setDoingItemStyle(view, R.drawable.shape_bg_defend_set_doing_small, R.id.ic_meet_stranger, R.drawable.ic_meet_stranger_small,
                    R.id.tv_meet_stranger, R.color.defend_doing_unselect_text)
        //晚上独自走路
            2 -> setDoingItemStyle(view, R.drawable.shape_bg_defend_set_doing_small, R.id.ic_walk_in_night, R.drawable.ic_walk_in_night_small,
                    R.id.tv_walk_in_night, R.color.defend_doing_unselect_text)
        //其他
            3 -> setDoingItemStyle(view, R.drawable.shape_bg_defend_set_doing_small, R.id.ic_doing_other, R.drawable.ic_doing_other_small,
                    R.id.tv_doing_other, R.color.defend_doing_unselect_text)
            else -> {
            }
        }
    }

    private fun showCustomTimeDialog() {
        val dialog = CustomTImeInputDialog(this@StartDefendActivity)
        dialog.listener = { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The trimmed input is applied before selectTimeType(4), so the custom chip
                    // label shows the new number. If nothing was typed, both the chip and the
                    // value stay as they were.
                    val input = dialog.inputText.trim()
                    if (!TextUtils.isEmpty(input)) {
                        applyCustomMinutes(input.toInt())
                        selectTimeType(4)
                    }

                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    DaltaviaLog.debug(TAG, "BUTTON_NEGATIVE ")
                }
                else -> {
                }
            }
        }

        // The last custom value is offered as the default only when one is set.
        if (customMinutes != 0) {
            dialog.setDefaultValue(customMinutes.toString())
        }
        dialog.setTitle(getString(R.string.dialog_custom_time_title))
        dialog.setOkText(R.string.confirm)
        dialog.setCancelText(R.string.cancel)
        dialog.enableDimAmount(true)
        dialog.show()
        // afterShow is called only after show.
        dialog.afterShow()
    }

    private fun applyCustomMinutes(input: Int) {
        setCustomMinutes(input)
    }

    companion object {

        private val TAG = "StartDefendActivity"

        /**
         * 0..3 map in selector order; every other index falls back to OTHER.
         */
        private fun toGuardType(index: Int): GuardManager.GuardType {
            return when (index) {
                0 -> GuardManager.GuardType.TAXI
                1 -> GuardManager.GuardType.STRANGER
                2 -> GuardManager.GuardType.WALKALONE
                3 -> GuardManager.GuardType.OTHER
                else -> GuardManager.GuardType.OTHER
            }
        }
    }

}
