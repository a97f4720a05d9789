/*
 * Keeps the home screen in step with the chat bottom sheet. onStateChanged runs one-off setup or
 * teardown when the sheet settles, opens, hides or is dragged. onSlide resizes and repositions the
 * chat bar, back button and weather view on every frame of movement. Both methods read and write
 * views and fields on the shared HomeActivity. onStateChanged also records the last non-settling
 * state in activity.friendMarkerCount, and the next call compares against that value. onSlide
 * keeps lastBarHeight and lastSlideOffset between frames, so it can scroll the chat list by the
 * change in bar height and fall back on the previous offset when a frame reports NaN.
 */
package com.here.chat.ui

import android.graphics.Color
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.view.ViewCompat
import android.view.View
import android.widget.RelativeLayout
import com.here.chat.R
import com.here.chat.logic.manager.ChatStateManager
import com.here.chat.logic.manager.InstanceManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.view.CameraManager
import com.daltavia.utils.DaltaviaLog
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.chat_view.view.*

/**
 * Chat BottomSheet callback
 *
 * @param activity HomeActivity reference
 */
class ChatSheetCallback(private val activity: HomeActivity) : BottomSheetBehavior.BottomSheetCallback() {
    // Bar height applied on the previous slide frame. It is reset to 0 at full expansion and to
    // activity.initialTilt at offset 0, so the next delta starts from the matching end.
    private var lastBarHeight: Float = 0f
    // Last slideOffset that was a real number; it is consulted only when a frame delivers NaN.
    private var lastSlideOffset: Float = 0f

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_SETTLING -> {
                ChatStateManager.setForeground(false)
                activity.chat_back_btn.visibility = View.VISIBLE
            }
            // Open states hand map clicks back to activity.onMapClickListener, which replaces any
            // listener another sheet installed. They also call setMapRotateTiltEnabled with false,
            // which the hidden state reverses with true.
            BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED -> {
                ChatStateManager.setForeground(false)
                // Show chat back button
                activity.chat_back_btn.visibility = View.VISIBLE
                setMapRotateTiltEnabled(activity.map2, false)
                activity.map2.setOnMapClickListener(activity.onMapClickListener)
                hideSlideBars(activity)
                activity.chat_view.addOnGlobalLayoutListenerIfNeed()
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                CameraManager.getInstance().stopCamera()
                // The bar height is reset to initialRotation minus initialTilt, the same value
                // onSlide computes at offset 0.
                activity.chat_view.setChatBarHeight((activity.initialRotation - activity.initialTilt).toInt())
                activity.chat_view.hidePhotoPanel()
                activity.chat_view.faceAnimBottomView.setActive(false)
                if (activity.layout_chat_invalid_friend.visibility == View.VISIBLE) {
                    activity.layout_chat_invalid_friend.background = null
                    activity.layout_chat_invalid_friend.visibility = View.GONE
                }
                if (activity.selectedFriendMarker?.isBigShowType() == true) {
                    restoreChat(activity, ChatStateManager.getCurrentFriend())
                }
                clearChatSelection(activity)
                ChatStateManager.setForeground(true)
                setMapRotateTiltEnabled(activity.map2, true)
                hideKeyboard(activity)
                showRedPointIfNeeded(activity)
                InstanceManager.clearInstances()
                showSlideBars(activity)
                activity.chat_view.removeGlobalLayoutListener()
                activity.updateTitleBar()
                activity.chat_back_btn.visibility = View.GONE
                activity.showAddFriendGuideIfNeed()
            }
            // Dragging removes the global layout listener; the settled open states add it back
            // through addOnGlobalLayoutListenerIfNeed.
            BottomSheetBehavior.STATE_DRAGGING -> {
                activity.chat_view.removeGlobalLayoutListener()
                hideKeyboard(activity)
                activity.chat_view.hidePhotoPanel()
            }
        }
        DaltaviaLog.debug("HomeActivity", "ChatSheet state = $newState")
        // friendMarkerCount still holds the previous non-settling state here. STATE_DRAGGING is 1,
        // so this fires only when a hide follows a drag (dragging, then settling, then hidden),
        // not when the sheet was hidden straight from an open state.
        if (newState == BottomSheetBehavior.STATE_HIDDEN && activity.friendMarkerCount == 1) {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.CHAT, StatConstants.Chat.BACK, "向下拖拽")
        }

        // Settling is skipped so that the stored value is the state before the settle animation.
        if (newState != BottomSheetBehavior.STATE_SETTLING) {
            activity.friendMarkerCount = newState
        }

        // Expanded gets a flat colour; every other state, hidden included, gets the shadowed
        // background.
        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            activity.chat_view.setBackgroundColor(Color.parseColor("#FFF1F1F1"))
        } else {
            activity.chat_view.setBackgroundResource(R.drawable.bg_with_shadow)
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        var offset: Float = 0f
        // NaN frames keep the last real offset, so the checks below can tell which end the sheet
        // was near.
        if (!java.lang.Float.isNaN(slideOffset)) {
            lastSlideOffset = slideOffset
        }
        // An offset of 1, or NaN after 0, counts as fully expanded: offset is 1 and bar height is
        // 0. An offset of 0, or NaN after a negative value, leaves offset at 0 and primes
        // lastBarHeight to initialTilt. At either end the delta below is therefore 0.
        if (slideOffset == 1f || java.lang.Float.isNaN(slideOffset) && lastSlideOffset == 0f) {
            offset = 1f
            lastBarHeight = 0f
        } else if (slideOffset == 0f || java.lang.Float.isNaN(slideOffset) && lastSlideOffset < 0) {
            lastBarHeight = activity.initialTilt
        } else {
            offset = slideOffset
        }

        DaltaviaLog.verbose("HomeActivity", "offset = " + offset + ", slideOffset.isNaN() = " + java.lang.Float.isNaN(slideOffset))
        var height: Int
        // Between collapsed and expanded the bar shrinks linearly. For example, initialTilt 100
        // and offset 0.25 give barHeight 75. The next frame at offset 0.5 gives 50, a delta of
        // −25, and the list scrolls by −25 px if it can.
        if (offset in 0.0..1.0) {
            val barHeight = activity.initialTilt * (1 - offset)
            activity.chat_view.setChatBarHeight((activity.initialRotation - barHeight).toInt())
            val alphaDeltaY = barHeight - lastBarHeight
            lastBarHeight = barHeight
            height = activity.chat_bar.height
            val listView = activity.chat_view
            val alphaDeltaYInt = alphaDeltaY.toInt()
            // If the list cannot absorb the delta, a growing bar (positive delta) jumps to the
            // last item instead; a shrinking bar leaves the list alone.
            if (!ViewCompat.canScrollVertically(listView.chat_list, alphaDeltaYInt)) {
                if (alphaDeltaYInt > 0) {
                    listView.chat_list.scrollToPosition(listView.mChatAdapter.itemCount - 1)
                }
            } else {
                listView.chat_list.scrollBy(0, alphaDeltaYInt)
            }
            DaltaviaLog.debug("HomeActivity", "change $barHeight")
        } else {
            // Negative offsets, as the sheet heads to hidden, derive height from the peek height:
            // peekHeight 300, offset −0.5 and initialTilt 100 give 250.
            height = activity.chatSheetBehavior.peekHeight + Math.round(offset * activity.initialTilt)
        }
        val params1 = activity.chat_bar_2.layoutParams as RelativeLayout.LayoutParams
        // Above cameraPaddingBottomOld, the second bar is clamped to that value and the spacer
        // gets chat_bar_margin_top_min. Otherwise the bar copies chat_bar's layout height and the
        // spacer collapses to 0.
        params1.height = if(height > activity.cameraPaddingBottomOld) activity.cameraPaddingBottomOld
                                    else activity.chat_bar.layoutParams.height
        val params2 = activity.chat_bar_empty_view.layoutParams as RelativeLayout.LayoutParams
        val f = activity.baseContext.resources.getDimension(R.dimen.chat_bar_margin_top_min)
        if (height > activity.cameraPaddingBottomOld) {
            params2.height = Math.round(f)
        } else {
            params2.height = 0
        }
        // Params are reassigned rather than only mutated, so each view requests a new layout.
        activity.chat_bar_empty_view.layoutParams = params2
        activity.chat_bar_2.layoutParams = params1

        val backButtonLayoutParams = activity.chat_back_btn.layoutParams as RelativeLayout.LayoutParams
        // The back button margin follows height but never exceeds cameraPaddingTop.
        backButtonLayoutParams.bottomMargin = if (height > activity.cameraPaddingTop) activity.cameraPaddingTop else height
        activity.chat_back_btn.layoutParams = backButtonLayoutParams

        val weather = activity.chat_weather.layoutParams as RelativeLayout.LayoutParams
        weather.bottomMargin = height
        activity.chat_weather.layoutParams = weather
        // Alpha is offset + 1, so it stays at 1 or more while the sheet is open and fades to 0 as
        // offset reaches −1 at hidden.
        activity.chat_weather.alpha = offset + 1
        activity.chat_back_btn.alpha = offset + 1

    }
}
