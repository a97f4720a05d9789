/*
 * Handles the home bottom sheet. Hiding it calls showRedPointIfNeeded, closes the keyboard and
 * updates sheet state. Expanding or collapsing it hides chat_btn_red_point, and slides are
 * ignored.
 */
package com.here.chat.ui

import android.support.design.widget.BottomSheetBehavior
import android.view.View
import kotlinx.android.synthetic.main.activity_home.*

class HomeSheetCallback(private val activity: HomeActivity) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_HIDDEN -> {
                showRedPointIfNeeded(activity)
                hideKeyboard(activity)
                updateSheetState(activity)
            }
            BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED -> {
                activity.chat_btn_red_point.visibility = View.GONE
            }
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
