/*
 * Bottom sheet that offers four fixed durations, in seconds, and reports the tapped one to its
 * host. onViewCreated sets the title and binds one listener object per option. Each listener
 * passes its companion constant to selectTime, which forwards the value to the optional listener
 * field and then closes the dialog. If no listener is set, a tap still closes the dialog but
 * reports nothing.
 */
package com.here.chat.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.here.chat.R

class PrivacyTimeDialog : BaseBottomDialog() {

    companion object {
        /**
         * Base unit for the options below: 60 * 60 = 3600, so threeHourSeconds is 10800,
         * twelveHourSeconds 43200 and oneDaySeconds 86400.
         */
        private var hourSeconds: Long = 60 * 60
        private var threeHourSeconds: Long = 3 * hourSeconds
        private var twelveHourSeconds: Long = 12 * hourSeconds
        private var oneDaySeconds: Long = 24 * hourSeconds
        /**
         * -1 is not a duration. It is passed through unchanged as the value of the perpetual
         * option, so a receiver must handle it apart from positive seconds.
         */
        private var perpetualSeconds: Long = -1
    }

    override fun getLayoutId() = R.layout.fragment_privacy_time_set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title string resource takes one format argument, filled here with a fixed symbol.
        view.findViewById<TextView>(R.id.dialog_privacy_title).text = getString(R.string.hidden_location_how_time, "⏱")
        view.findViewById<TextView>(R.id.three_hour_tv).setOnClickListener(ThreeHourClickListener(this))
        view.findViewById<TextView>(R.id.twelve_hour_tv).setOnClickListener(TwelveHourClickListener(this))
        view.findViewById<TextView>(R.id.one_day_tv).setOnClickListener(OneDayClickListener(this))
        view.findViewById<TextView>(R.id.perpetual_tv).setOnClickListener(PerpetualClickListener(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Read only when an option is tapped, so it may be assigned after the dialog is shown, as long
     * as that happens before the user taps.
     */
    var listener: TimeSelectListener2? = null

    private class ThreeHourClickListener(private val dialog: PrivacyTimeDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.selectTime(threeHourSeconds)
        }

    }

    private class TwelveHourClickListener(private val dialog: PrivacyTimeDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.selectTime(twelveHourSeconds)
        }
    }

    private class OneDayClickListener(private val dialog: PrivacyTimeDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.selectTime(oneDaySeconds)
        }
    }

    private class PerpetualClickListener(private val dialog: PrivacyTimeDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.selectTime(perpetualSeconds)
        }
    }

    interface TimeSelectListener2 {

        fun onTimeSelected(second: Long)
    }

    /**
     * The callback runs before the dismissal, so the receiver gets the value while the dialog is
     * still attached. The state-loss variant lets the dismissal go through even after the host has
     * saved its state.
     */
    private fun selectTime(time: Long) {
        listener?.onTimeSelected(time)
        dismissAllowingStateLoss()
    }

}
