/*
 * Shows a friend-recommendation popup from ProactivePopupManager.currentPopup with the friend's
 * name, round avatar and a description. The add action records a stat event and opens
 * AddFriendDialog, whose callback closes the host activity. The close icon closes it too. Creating
 * the view registers the friend's uid with FriendManager. currentPopup must be non-null when the
 * view is created, or the !! throws.
 */
package com.here.chat.ui.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.ProactivePopupManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.AddFriendDialog
import com.here.chat.util.ImageLoader

class RecommendFriendNotificationFragment : DialogFragment() {

    lateinit var msgData: ProactivePopupManager.PopupMessage
    lateinit var mainView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept so that onViewCreated can look up child views from it.
        mainView = inflater!!.inflate(R.layout.fragment_recom_friend_notification, container, false)

        // Takes a snapshot of the popup at creation; later changes to currentPopup are not shown.
        msgData = ProactivePopupManager.currentPopup!!

        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainView.findViewById<TextView>(R.id.friendNameTv).text = msgData.name

        val friendHeadIconSDV:SimpleDraweeView = mainView.findViewById(R.id.friendHeadIconSdv)
        // Width and height both use the same dimension, truncated from float to int.
        ImageLoader.loadCircleImageResized(friendHeadIconSDV, msgData.headImgUrl,
                resources.getDimension(R.dimen.notification_friend_icon).toInt(),
                resources.getDimension(R.dimen.notification_friend_icon).toInt())

        // The first format argument is passed as an empty string and the second as the app name.
        mainView.findViewById<TextView>(R.id.mainDescTv).text = getString(R.string.notif_recommend_friend_main_desc,
                "", getString(R.string.app_name))

        mainView.findViewById<TextView>(R.id.positiveActionTv).setOnClickListener {
            StatSdk.trackPageEvent(StatConstants.Pages.RECOMMEND_FRIEND_NOTE, StatConstants.RecommendFriendNote.ADD_FRIEND)
            val dialog = AddFriendDialog()
            // Marks the request as a phone-book add, passing 1 and phoneHash along with the name
            // and uid.
            dialog.setData(msgData.name, msgData.friendUid, 1, getString(R.string.add_friend_type_phone_book), msgData.phoneHash)
            dialog.callback = { activity!!.finish() }
            dialog.showDialog(childFragmentManager)
        }

        mainView.findViewById<ImageView>(R.id.negativeActionIv).setOnClickListener {
            // finish() only schedules the close, so the close event below is still tracked.
            activity!!.finish()
            StatSdk.trackPageEvent(StatConstants.Pages.RECOMMEND_FRIEND_NOTE, StatConstants.RecommendFriendNote.CLOSE)
        }

        // Runs on every view creation, including when the view is recreated.
        FriendManager.addRequestAndRecommendUid(msgData.friendUid)
    }
}
