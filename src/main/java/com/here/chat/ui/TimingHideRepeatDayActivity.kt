/*
 * Lets the user pick repeat days, numbered 1 to 7, for timed hiding. The caller passes the
 * starting days under "select_days". Each day has a select view whose visibility stands for its
 * selected state, and toggleDay keeps the list of chosen day numbers in step with those views.
 * However the user leaves, by the back button view or the system back key, setResultDays first
 * returns the list under "timing_hide_day" with result code 1.
 */
package com.here.chat.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.here.chat.R

/**
 * 定时隐藏-重复周期

 */
class TimingHideRepeatDayActivity : BaseActivity(), BaseActivity.EntranceMarker {

    /**
     * Holds select_1 to select_7 in that order, so a view's position plus one is its day number;
     * toggleDay relies on this order.
     */
    private val dayViews = ArrayList<View>()
    /**
     * Chosen day numbers, in the order they were added; any values outside 1 to 7 from the caller
     * stay in the list but show nothing.
     */
    private val selectedDays = ArrayList<Int>()

    override fun initContent(savedInstanceState: Bundle?) {
        setTransparentStatusBar()
        setContentView(R.layout.activity_timing_hide_repeat_day)

        // The extra may be absent, in which case the screen starts with no days chosen.
        val selectedDaysExtra = intent.getIntegerArrayListExtra("select_days")
        if (selectedDaysExtra != null) {
            selectedDays.addAll(selectedDaysExtra)
        }

        dayViews.add(findViewById(R.id.select_1))
        dayViews.add(findViewById(R.id.select_2))
        dayViews.add(findViewById(R.id.select_3))
        dayViews.add(findViewById(R.id.select_4))
        dayViews.add(findViewById(R.id.select_5))
        dayViews.add(findViewById(R.id.select_6))
        dayViews.add(findViewById(R.id.select_7))
        // Shows the mark for each preset day; numbers other than 1 to 7 match no branch and are
        // skipped here.
        for (selectedDay in selectedDays) {
            when (selectedDay) {
                1 -> findViewById<View>(R.id.select_1).visibility = View.VISIBLE
                2 -> findViewById<View>(R.id.select_2).visibility = View.VISIBLE
                3 -> findViewById<View>(R.id.select_3).visibility = View.VISIBLE
                4 -> findViewById<View>(R.id.select_4).visibility = View.VISIBLE
                5 -> findViewById<View>(R.id.select_5).visibility = View.VISIBLE
                6 -> findViewById<View>(R.id.select_6).visibility = View.VISIBLE
                7 -> findViewById<View>(R.id.select_7).visibility = View.VISIBLE
            }
        }
        findViewById<View>(R.id.day_1_select_layout).setOnClickListener { view ->
            val selectView = findViewById<View>(R.id.select_1)
            toggleDay(selectView)
        }
        findViewById<View>(R.id.day_2_select_layout).setOnClickListener { view ->
            val selectView = findViewById<View>(R.id.select_2)
            toggleDay(selectView)
        }
        findViewById<View>(R.id.day_3_select_layout).setOnClickListener { view ->
            val selectView = findViewById<View>(R.id.select_3)
            toggleDay(selectView)
        }
        findViewById<View>(R.id.day_4_select_layout).setOnClickListener { view ->
            val selectView = findViewById<View>(R.id.select_4)
            toggleDay(selectView)
        }
        findViewById<View>(R.id.day_5_select_layout).setOnClickListener { view ->
            val selectView = findViewById<View>(R.id.select_5)
            toggleDay(selectView)
        }
        findViewById<View>(R.id.day_6_select_layout).setOnClickListener { view ->
            val selectView = findViewById<View>(R.id.select_6)
            toggleDay(selectView)
        }
        findViewById<View>(R.id.day_7_select_layout).setOnClickListener { view ->
            val selectView = findViewById<View>(R.id.select_7)
            toggleDay(selectView)
        }
        findViewById<View>(R.id.btn_back).setOnClickListener { view ->
            setResultDays()
            finish()
        }
    }

    /**
     * Flips the view's visibility and updates selectedDays by value: tapping select_3 gives index
     * 2, so day 3 is removed if its mark was shown, or added if it was hidden.
     */
    private fun toggleDay(selectView: View) {
        val index = dayViews.indexOf(selectView)
        if (selectView.visibility == View.VISIBLE) {
            selectView.visibility = View.GONE
            selectedDays.remove(index + 1)
        } else {
            selectView.visibility = View.VISIBLE
            // The contains check keeps a day from being added here when it is already listed.
            if (!selectedDays.contains(index + 1)) {
                selectedDays.add(index + 1)
            }
        }
    }

    private fun setResultDays() {
        val i = Intent()
        i.putExtra("timing_hide_day", selectedDays)
        // The caller receives result code 1 together with the list in the intent.
        setResult(1, i)
    }

    override fun onBackPressed() {
        setResultDays()
        super.onBackPressed()

    }

    companion object {
        /** Opens the day picker on the given days; the chosen days come back under "timing_hide_day". */
        fun startActivityForResult(activity: android.app.Activity, days: ArrayList<Int>?, requestCode: Int) {
            activity.startActivityForResult(android.content.Intent(activity, TimingHideRepeatDayActivity::class.java)
                    .putIntegerArrayListExtra("select_days", days), requestCode)
        }
    }
}
