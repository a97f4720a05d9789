/*
 * Edits one timing-hide configuration taken as a snapshot from TimingHideManager. Pickers, the
 * repeat-day screen and the switch change only the local copy in `config`. The copy is compared
 * and uploaded when the user leaves by the back button or system back. initContent must run first,
 * because every later step dereferences `config` with `!!`.
 */
package com.here.chat.ui

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TimePicker
import com.here.chat.R
import com.here.chat.common.hereapi.bean.TimingHideBean
import com.here.chat.logic.manager.TimingHideManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.suke.widget.SwitchButton
import com.daltavia.utils.DateUtils
import com.daltavia.utils.DaltaviaLog
import kotlinx.android.synthetic.main.activity_timing_hide.*
import java.util.Date

class TimingHideActivity : BaseActivity(), BaseActivity.EntranceMarker {

    /**
     * Local, editable copy of the configuration. It is filled in initContent and read by
     * saveConfig when the screen closes.
     */
    private var config: TimingHideBean? = null

    companion object {
        /** 显示时间选择器 */
        private fun showTimePicker(activity: TimingHideActivity, hour: Int, minute: Int,
                                   listener: TimePickerDialog.OnTimeSetListener) {
            // The final `true` selects a 24-hour picker, so hourOfDay arrives as 0..23.
            TimePickerDialog(activity, listener, hour, minute, true).show()
        }

        private fun padTwoDigits(num: Int): String {
            // Left-pads to two characters, for example 7 becomes "07" and 12 stays "12".
            return if (num < 10) "0$num" else "$num"
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setTransparentStatusBar()
        setContentView(R.layout.activity_timing_hide)

        config = TimingHideManager.getConfigSnapshot()
        tv_start_time.text = buildTimeText(config!!.startHour, config!!.startMinute)
        tv_end_time.text = buildTimeText(config!!.endHour, config!!.endMinute)
        tv_repeat_day.text = describeDays(config!!.days)
        // The switch is set here, before its listener is registered at the bottom of this method.
        // So setting it does not write back into config, and visibility is applied explicitly on
        // the next line.
        if (config!!.enabled != vibration_switch_btn.isChecked) {
            vibration_switch_btn.toggle()
        }
        applyItemsVisibility(config!!.enabled)

        btn_back.setOnClickListener {
            saveConfig()
            finish()

            StatSdk.trackPageEvent(StatConstants.Pages.TIMING_HIDE, StatConstants.TimingHide.CLOSE)
        }

        repeat_item_layout.setOnClickListener {
            // Request code 1 must match the check in onActivityResult.
            TimingHideRepeatDayActivity.startActivityForResult(this, config!!.days, 1)
        }

        end_time_item_layout.setOnClickListener {
            showTimePicker(this, config!!.endHour, config!!.endMinute, object :
                TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                    // The dialog callback can arrive after the activity has started finishing, so
                    // late picks are dropped instead of touching views.
                    if (isFinishing || isDestroyed) {
                        return
                    }

                    config!!.endHour = hourOfDay
                    config!!.endMinute = minute
                    // Takes today's date with the picked hour and minute and seconds cleared, for
                    // example 7:05 becomes "07:05:00".
                    config!!.endTime = DateUtils.formatDate(Date().apply {
                        hours = hourOfDay
                        setMinutes(minute)
                        seconds = 0
                    }, "HH:mm:ss")

                    tv_end_time.text = buildTimeText(hourOfDay, minute)
                }

            })
        }
        start_time_item_layout.setOnClickListener {
            showTimePicker(this, config!!.startHour, config!!.startMinute,
                    object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                            if (isFinishing || isDestroyed) {
                                return
                            }

                            config!!.startHour = hourOfDay
                            config!!.startMinute = minute
                            config!!.startTime = DateUtils.formatDate(Date().apply {
                                hours = hourOfDay
                                setMinutes(minute)
                                seconds = 0
                            }, "HH:mm:ss")

                            tv_start_time.text = buildTimeText(hourOfDay, minute)
                        }

                    })
        }

        vibration_switch_btn.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, checked: Boolean) {
                // This only updates the local copy; nothing is uploaded until saveConfig runs.
                config?.enabled = checked

                applyItemsVisibility(checked)
            }
        })
    }

    /*
     * 天数组转文字描述
     */
    private fun describeDays(days: ArrayList<Int>?) = if (days == null || days.size === 0) {
        getString(R.string.timing_hide_close)
    } else {
        // Sorting makes the preset comparisons independent of selection order, so [7, 6] matches
        // the weekend list.
        val sortedD = days.sorted()
        val everyday = arrayListOf(1, 2, 3, 4, 5, 6, 7)
        val monToFri = arrayListOf(1, 2, 3, 4, 5)
        val weekend = arrayListOf(6, 7)
        if (sortedD == everyday) {
            getString(R.string.everyday)
        } else if (sortedD == monToFri) {
            getString(R.string.every_work_day)
        } else if (sortedD == weekend) {
            getString(R.string.weekend)
        } else {
            val stringBuilder = StringBuilder()
            sortedD.forEachIndexed { index, day ->
                stringBuilder.append("${when (day) {
                    1 -> getString(R.string.monday)
                    2 -> getString(R.string.tuesday)
                    3 -> getString(R.string.wednesday)
                    4 -> getString(R.string.thursday)
                    5 -> getString(R.string.friday)
                    6 -> getString(R.string.saturday)
                    7 -> getString(R.string.sunday)
                    else -> ""
                }}")
                // A separator goes after every entry except the last, so [3, 1] yields the Monday
                // and Wednesday strings joined by "、".
                if (index != days.size - 1) {
                    stringBuilder.append("、")
                }
            }
            stringBuilder.toString()
        }
    }

    /* 构造时间展示文本 */
    private fun buildTimeText(hour: Int, minute: Int): String {
        // Buckets the hour: 0..5, 6..11, 12..18, then 19..23 for the last label.
        val timeOfDay = if (hour in 0..5) {
            getString(R.string.day_of_time_before_dawn)
        } else if (hour in 6..11) {
            getString(R.string.day_of_time_morning)
        } else if (hour in 12..18) {
            getString(R.string.day_of_time_afternoon)
        } else {
            getString(R.string.day_of_time_night)
        }

        // Hours above 12 are shifted down by 12 while 0..12 keep their value. For example, (14, 5)
        // gives the afternoon label followed by "02:05", and (12, 0) gives "12:00".
        return StringBuilder()
                .append(timeOfDay).append(' ')
                .append(padTwoDigits(if (hour > 12) hour - 12 else hour))
                .append(':').append(padTwoDigits(minute))
                .toString()
    }

    /*
     * 保存配置。
     */
    private fun saveConfig() {
        // This must run only after initContent has filled config.
        val newConfig = config!!

        // 配置不一致才执行保存操作
        TimingHideManager.ensureInitialized()
        // Uploads and records the save event only when the edited copy differs from the manager's
        // current snapshot. Reopening and closing without changes therefore sends nothing.
        if (newConfig != TimingHideManager.getConfigSnapshot()) {
            TimingHideManager.uploadConfig(newConfig)
            StatSdk.trackPageEvent(StatConstants.Pages.TIMING_HIDE, StatConstants.TimingHide.SAVE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1 is handled, and resultCode is not inspected; any returned intent
        // updates the days.
        if (requestCode == 1 && data != null) {
            val newDays = data.getIntegerArrayListExtra("timing_hide_day")
            DaltaviaLog.debug("TimingHideActivity", "onActivityResult $newDays")
            // A missing extra becomes an empty list, which describeDays renders as the close
            // label.
            config!!.days = ArrayList(newDays?.toList() ?: ArrayList())
            tv_repeat_day.text = describeDays(config!!.days)
        }
    }

    override fun onBackPressed() {
        // The save happens before the activity closes, so both exits, this one and btn_back,
        // persist edits.
        saveConfig()
        super.onBackPressed()

        StatSdk.trackPageEvent(StatConstants.Pages.TIMING_HIDE, StatConstants.TimingHide.CLOSE)
    }

    /**
     * The three setting rows are shown only while the switch is on.
     */
    private fun applyItemsVisibility(checked: Boolean) {
        if (checked) {
            start_time_item_layout.visibility = View.VISIBLE
            end_time_item_layout.visibility = View.VISIBLE
            repeat_item_layout.visibility = View.VISIBLE
        } else {
            start_time_item_layout.visibility = View.GONE
            end_time_item_layout.visibility = View.GONE
            repeat_item_layout.visibility = View.GONE
        }
    }
}
