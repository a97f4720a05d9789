/*
 * Reacts to the conversation bottom sheet. Opening it clears the conversation red point and its
 * saved flag, refreshes the list, and installs a temporary map click listener. Hiding it calls
 * updateSheetState and turns map rotate/tilt back on. Each change is reported to StatSdk, and
 * activity.friendMarkerMaxCount remembers the previous non-settling state, the same pattern
 * ChatSheetCallback uses.
 */
package com.here.chat.ui

import android.support.design.widget.BottomSheetBehavior
import android.view.View
import com.here.chat.common.text.PrefsManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import kotlinx.android.synthetic.main.activity_home.*

class ConversationSheetCallback(private val activity: HomeActivity) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED -> {
                activity.chat_btn_red_point.visibility = View.GONE
                PrefsManager.putBoolean("show_conversion_red_point", false)
                refreshConversationAdapter(activity)
                setMapRotateTiltEnabled(activity.map2, false)
                // The temporary listener acts only while activity.selectionState is active. It
                // hides the sheet and swaps itself back to the activity's own listener, so one
                // qualifying tap closes the sheet.
                activity.map2.setOnMapClickListener(object : TencentMap.OnMapClickListener {
                    override fun onMapClick(latLng: LatLng) {
                        if (activity.selectionState.isActive()) {
                            activity.conversationSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                            activity.map2.setOnMapClickListener(activity.onMapClickListener)
                        }
                    }
                })
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                updateSheetState(activity)
                setMapRotateTiltEnabled(activity.map2, true)
            }
        }
        // The value 1 is STATE_DRAGGING, so the hide and collapse events are tracked only right
        // after a drag; expansion is tracked however it happens.
        if (newState == BottomSheetBehavior.STATE_HIDDEN && activity.friendMarkerMaxCount == 1) {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.CONVERSATION, StatConstants.Conversation.BACK, "向下拖拽")
        } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.CONVERSATION, StatConstants.Conversation.WINDOW_CHANGE, "升高到全屏")
        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED && activity.friendMarkerMaxCount == 1) {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.CONVERSATION, StatConstants.Conversation.WINDOW_CHANGE, "降到半屏")
        }
        if (newState != BottomSheetBehavior.STATE_SETTLING) {
            activity.friendMarkerMaxCount = newState
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
