/*
 * Hosts one proactive popup fragment chosen by the integer type in the intent. Types 1, 2 and 3
 * map to the add-friend, confirm-friend and recommend-friend fragments, and any other value
 * finishes at once. On destroy it hands the current popup's message to IMSDKManager, except for
 * type 2, then resets ProactivePopupManager and calls popupIfNeeded, so each closing popup can
 * lead to the next. Back presses are also recorded as stat events per type.
 */
package com.here.chat.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import com.here.chat.R
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.ProactivePopupManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.fragment.AddFriendPopupFragment
import com.here.chat.ui.fragment.ConfirmFriendNotificationFragment
import com.here.chat.ui.fragment.RecommendFriendNotificationFragment
import com.daltavia.utils.DaltaviaLog

class ProactivePopupActivity : BaseActivity(), BaseActivity.EntranceMarker {

    companion object {
        const val TYPE_KEY = "proactive_popup_type_key"
        private val fragmentTag = "proactive_popup"
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_proactive_popup)
        setTransparentStatusBar()

        val type = intent.getIntExtra(TYPE_KEY, 0)
        var fragment: Fragment? = null
        when (type) {
            1 -> fragment = AddFriendPopupFragment()
            2 -> fragment = ConfirmFriendNotificationFragment()
            3 -> fragment = RecommendFriendNotificationFragment()
            else -> {
            }
        }
        // An unknown type finishes with no fragment, but onDestroy still runs, so the manager
        // reset and the next-popup check happen anyway.
        if (fragment == null) {
            finish()
        } else {
            supportFragmentManager.beginTransaction().add(R.id.proactivePopupFgLayout, fragment, fragmentTag).commit()
        }
        DaltaviaLog.debug("ProactivePopupActivity", "onCreate2")
    }

    override fun onDestroy() {
        super.onDestroy()
        val currentPopup = ProactivePopupManager.currentPopup
        if (currentPopup != null && currentPopup.timMessage != null) {
            // Type 2 popups skip handleTimMessage; for every other type the stored message is
            // handed on.
            if (currentPopup.type != 2) {
                IMSDKManager.handleTimMessage(currentPopup.timMessage!!)
            }
        }
        // Reset runs first, so popupIfNeeded is called with the populating state already cleared.
        ProactivePopupManager.resetPopulating()
        ProactivePopupManager.popupIfNeeded()
        DaltaviaLog.debug("ProactivePopupActivity", "onDestroy")
    }

    override fun onBackPressed() {
        // Stat events are logged after the default back handling; only type 2 carries the
        // back-button text as content.
        super.onBackPressed()
        val content = getString(R.string.click_back_btn)
        when (intent.getIntExtra(TYPE_KEY, 0)) {
            1 -> StatSdk.trackPageEvent(StatConstants.Pages.ADD_FRIEND_NOTE, StatConstants.AddFriendNote.BACK)
            2 -> StatSdk.trackPageEventWithContent(StatConstants.Pages.CONFIRM_FRIEND_NOTE, StatConstants.ConfirmFriendNote.BACK, content)
            3 -> StatSdk.trackPageEvent(StatConstants.Pages.RECOMMEND_FRIEND_NOTE, StatConstants.RecommendFriendNote.BACK)
        }
    }
}
