/*
 * Dialog fragment that shows the popup for a confirmed friend, reading the current popup from
 * ProactivePopupManager when its view is created. It shows the friend's remark if one is set,
 * otherwise the name, both shortened by DisplayNameUtil. The close and chat buttons go to listener
 * classes that read msgData back from this fragment.
 */
package com.here.chat.ui.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.here.chat.R
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.logic.manager.ProactivePopupManager

class ConfirmFriendNotificationFragment : DialogFragment() {

    /**
     * Assigned in onCreateView, so reading it earlier throws; ProactivePopupManager.currentPopup
     * must be non-null by then.
     */
    lateinit var msgData: ProactivePopupManager.PopupMessage

    lateinit var mainView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        msgData = ProactivePopupManager.currentPopup!!
        mainView = inflater!!.inflate(R.layout.fragment_confirm_friend_notification, container, false)
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // TextUtils.isEmpty treats both a null and an empty remark as missing, so the name is
        // shown instead.
        if (TextUtils.isEmpty(msgData.remark)) {
            mainView.findViewById<TextView>(R.id.friendNameTv).text = DisplayNameUtil.ellipsize(msgData.name)
        } else {
            mainView.findViewById<TextView>(R.id.friendNameTv).text = DisplayNameUtil.ellipsize(msgData.remark)
        }
        mainView.findViewById<TextView>(R.id.mainDescTv).text = String.format(getString(R.string.notif_confirm_friend_main_desc), "")
        mainView.findViewById<ImageView>(R.id.negativeActionIv).setOnClickListener(CloseClickListener(this))
        mainView.findViewById<TextView>(R.id.positiveActionTv).setOnClickListener(ChatClickListener(this))
    }
}
