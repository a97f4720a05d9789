/*
 * Dialog shown for one found user that either opens a chat or starts a friend request, depending
 * on whether that user is already a friend. setFriendInfo must be called before the view is
 * created, because onViewCreated reads userId with a non-null assertion and uses displayName and
 * avatarUrl for the header. onViewCreated sets isFriend from FriendManager, and the action
 * button's listener uses that flag to choose openChat or onAddFriendClick. The helpers are private
 * extension functions in the companion, so the nested listener classes can call them on the dialog
 * they hold.
 */
package com.here.chat.ui.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.InviteManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.HomeActivity
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil

/**
 * 搜索好友成功提示
 */
class SearchFriendResultDialog : DialogFragment() {

    private var displayName: String? = null
    private var avatarUrl: String? = null
    private var userId: String? = null
    /**
     * Defaults to empty and is passed unchanged to AddFriendDialog.setInfo.
     */
    private var phoneHash: String = ""
    /**
     * Written only in onViewCreated, so it reflects friendship at the time the view was built, not
     * at the time of the tap.
     */
    private var isFriend: Boolean = false
    /**
     * Chooses the statistics label in onAddFriendClick and decides whether onCloseClick records an
     * event. The default of 1 applies only if setFriendInfo is never called.
     */
    private var sourceType: Int = 1
    private var shareCodeType: InviteManager.ShareCodeType = InviteManager.ShareCodeType.NONE

    companion object {
        private fun SearchFriendResultDialog.hasFriendRelation(): Boolean {
            return isFriend
        }

        private fun SearchFriendResultDialog.openChat() {
            // Needs userId to be set. The dialog is dismissed after the launch call returns.
            HomeActivity.LAUNCHER.start(context, 3, userId!!)
            dismiss()
        }

        private fun SearchFriendResultDialog.onAddFriendClick() {
            // Each branch assigns sourceStatArg exactly once, which Kotlin requires before this
            // val is read. For example, sourceType 3 yields the add_friend_type_qr_code string,
            // and any value outside 1..4 yields an empty string.
            val sourceStatArg: String
            when (sourceType) {
                1 -> {
                    sourceStatArg = getString(R.string.add_friend_type_search_phone_number)
                }

                2 -> {
                    // Only source type 2 records an extra event on the click, with the share code
                    // type's name appended to the content text.
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_BY_SHARE_CODE, StatConstants.AddFriendByShareCode.CLICK_ADD_FRIEND,
                            "\u9080\u8bf7\u7801\u7c7b\u578b (${shareCodeType.typeName})")
                    sourceStatArg = getString(R.string.add_friend_type_share_link)
                }

                3 -> sourceStatArg = getString(R.string.add_friend_type_qr_code)
                4 -> sourceStatArg = getString(R.string.add_friend_type_search_hd_id)
                else -> {
                    sourceStatArg = ""
                }
            }

            // The request dialog is shown on this dialog's child fragment manager. Only its
            // success callback is set here, and it closes this outer dialog and then shows the
            // request-sent toast.
            AddFriendDialog().apply {
                setInfo(displayName!!, userId!!, sourceType, sourceStatArg, phoneHash)
                onSuccess = {
                    this@onAddFriendClick.dismiss()
                    ToastUtil.showStringRes(R.string.toast_send_friend_apply)
                }
            }.showSafely(childFragmentManager)

        }

        private fun SearchFriendResultDialog.onCloseClick() {
            // 关闭的时候进行统计
            when (sourceType) {
                // Only source type 2 records a close event; every other type closes silently.
                2 -> {
                    StatSdk.trackPageEvent(StatConstants.Pages.ADD_FRIEND_BY_SHARE_CODE,
                            StatConstants.AddFriendByShareCode.CLOSE)
                }
            }
        }
    }


    init {
        // Set in init so the style is already in place when the dialog window is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NordaDor)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Because attachToRoot is true, the layout is added to a new RelativeLayout and that
        // wrapper becomes the returned root view.
        return inflater.inflate(R.layout.fragment_search_friend_result_dialog, RelativeLayout(context), true)
    }

    /**
     * Stores the values read later by onViewCreated and the click handlers. shareCodeType defaults
     * to NONE and is read only for source type 2.
     */
    fun setFriendInfo(displayName: String, avatarUrl: String?, userId: String,
                      sourceType: Int, phoneHash: String,
                      shareCodeType: InviteManager.ShareCodeType = InviteManager.ShareCodeType.NONE) {
        this.displayName = displayName
        this.avatarUrl = avatarUrl
        this.userId = userId
        this.phoneHash = phoneHash
        this.sourceType = sourceType
        this.shareCodeType = shareCodeType
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears the window background so only the inflated layout is drawn.
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)

        view.findViewById<TextView>(R.id.dialog_name_tv).text = DisplayNameUtil.ellipsize(displayName)

        // Friendship is checked once, here. The button text and the later click route both follow
        // this single result.
        isFriend = FriendManager.isFriend(userId!!)
        if (isFriend) {
            view.findViewById<TextView>(R.id.add_friend_tv).setText(R.string.chat)
        } else {
            view.findViewById<TextView>(R.id.add_friend_tv).apply {
                setText(R.string.add_friend)
            }
        }

        // The same dimension is used for width and height, so the avatar is resized to a square
        // before being drawn as a circle.
        ImageLoader.loadCircleImageResized(view.findViewById<SimpleDraweeView>(R.id.dialog_icon_iv),
                avatarUrl, resources.getDimension(R.dimen.search_result_icon_size).toInt(),
                resources.getDimension(R.dimen.search_result_icon_size).toInt())

        // A single listener serves both button states and reads isFriend when the tap happens.
        view.findViewById<TextView>(R.id.add_friend_tv).setOnClickListener(AddFriendClickListener(this))

        view.findViewById<ImageView>(R.id.dialog_close_iv).setOnClickListener(CloseClickListener(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class AddFriendClickListener(val dialog: SearchFriendResultDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (dialog.hasFriendRelation()) {
                // chat
                dialog.openChat()
            } else {
                // add
                dialog.onAddFriendClick()
            }
        }

    }

    private class CloseClickListener(val dialog: SearchFriendResultDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
            // The dialog is dismissed first and the close statistic recorded after.
            dialog.onCloseClick()
        }

    }

}
