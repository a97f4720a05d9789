/*
 * Shows one row per friend, with a round avatar, a shortened display name and a common-friend
 * count. Each row's bean is stored in its itemView tag, and both the click and long-press
 * listeners read it back from there. A tap opens the friend's profile. A long press opens a menu
 * dialog, then a confirmation dialog, and then an asynchronous delete through FriendManager. Both
 * dialogs are built once and reused, with the title and listener refreshed on each use.
 * updateRemark and removeFriend let outside code change or drop rows by uid.
 */
package com.here.chat.ui.adapter

import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.UserInfo3 as FriendsItemBean
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.RobotManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.BaseActivity
import com.here.chat.ui.FriendProfileActivity
import com.here.chat.ui.FriendsActivity
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.PlainTextDialog2
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.here.chat.view.AutoBaseQuickAdapter
import com.daltavia.utils.DaltaviaLog

class FriendRvAdapter(context: Context) : AutoBaseQuickAdapter<FriendsItemBean, BaseViewHolder>(R.layout.item_friend){

    /**
     * Tapping a uid for which isVfRobotUid is true does nothing. The view's context must be a
     * FriendsActivity, or the cast for the slide transition throws.
     */
    private val itemClickListener = View.OnClickListener { view ->
        val friendsItemBean = view.tag as FriendsItemBean
        val uid = friendsItemBean.uid
        if (!RobotManager.isVfRobotUid(uid)) {
            FriendProfileActivity.start(uid, mContext, false, false)
            (view.context as FriendsActivity).overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_null)
            StatSdk.trackPageEventWithContent(StatConstants.Pages.MY_FRIENDS, StatConstants.MyFriends.FRIEND_PROFILE, friendsItemBean.uid + ":" + friendsItemBean.nickName)
        }
    }

    override fun convert(holder: BaseViewHolder, item: FriendsItemBean) {

        val view = holder.getView<SimpleDraweeView>(R.id.item_friend_icon_iv)

        // Width and height both come from item_icon_size, so the avatar is decoded as a square.
        ImageLoader.loadCircleImageResized(view, item.headImgUrl, mContext.resources.getDimension(R.dimen.item_icon_size).toInt(),
                mContext.resources.getDimension(R.dimen.item_icon_size).toInt())

        holder.setText(R.id.item_friend_name_tv, DisplayNameUtil.ellipsizeWithLimit(item.displayName, 9))

        // When the count is zero or less, the view is hidden so a recycled row does not keep a
        // stale count.
        if (item.friendCount > 0) { // 共同好友
            holder.setVisible(R.id.item_common_friend_tv, true)
            holder.setText(R.id.item_common_friend_tv, mContext.getString(R.string.item_friend_count, item.friendCount, mContext.getString(R.string.app_name)))
        } else {
            holder.setVisible(R.id.item_common_friend_tv, false)
        }

        holder.itemView.setOnClickListener(itemClickListener)
        // Set on every bind so the shared listeners always see this row's current bean.
        holder.itemView.tag = item

    }

    /**
     * Robot uids are screened with isRobotUid, a different check from the tap handler's. The title
     * comes from FriendManager's record, which is asserted non-null, not from the row's bean.
     */
    private val longPressListener = BaseQuickAdapter.OnItemLongClickListener { adapter, view, position ->
        val userInfo = view.tag as FriendsItemBean
        val uid = userInfo.uid
        if (!RobotManager.isRobotUid(uid)) {
            val activity = mContext as BaseActivity
            val friend = FriendManager.getFriendItem(uid)
            val nickName = DisplayNameUtil.ellipsizeWithLimit(friend!!.displayName, 9)
            // Created only on first use. The title and listener are replaced below on every press
            // so they refer to the friend that was just pressed.
            if (longPressDialog == null) {
                longPressDialog = PlainTextDialog2()
                longPressDialog!!.setOkText(mContext.getString(R.string.delete_friend))
                longPressDialog!!.setCancelText(mContext.getString(R.string.cancel))
                longPressDialog!!.highlightButtons = true
            }
            longPressDialog!!.setTitle(nickName)
            longPressDialog!!.setListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        showConfirmDeleteDialog(nickName, uid, position, activity)
                    }
                }
            }
            longPressDialog!!.showSafely(activity.supportFragmentManager)
        }
        false
    }

    init {
        setOnItemLongClickListener(longPressListener)
    }

    private var confirmDeleteDialog: PlainTextDialog2? = null

    /**
     * Changes the first row whose uid matches and rebinds only that row. An unknown uid changes
     * nothing.
     */
    fun updateRemark(uid: String, remark: String) {
        val size = mData.size
        for (i in 0..size - 1) {
            if (mData.get(i).uid == uid) {
                mData.get(i).remark = remark
                notifyItemChanged(i)
                break
            }
        }
    }

    private var longPressDialog: PlainTextDialog2? = null

    private fun showConfirmDeleteDialog(nickName: String, uid: String, position: Int, activity: BaseActivity) {
        // Built once, like the long-press dialog. Only the title and listener change per friend.
        if (confirmDeleteDialog == null) {
            confirmDeleteDialog = PlainTextDialog2()
            confirmDeleteDialog!!.setOkText(mContext.getString(R.string.confirm_delete))
            confirmDeleteDialog!!.setDesc(activity.getString(R.string.confirm_delete_desc))
            confirmDeleteDialog!!.setCancelText(mContext.getString(R.string.cancel))
            confirmDeleteDialog!!.highlightButtons = true
        }

        confirmDeleteDialog!!.setTitle(String.format(activity.getString(R.string.confirm_delete_friend), nickName))
        confirmDeleteDialog!!.setListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The row is not removed here. Removing it by uid is left to removeFriend.
                    deleteFriend(uid, activity)
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.MY_FRIENDS, StatConstants.MyFriends.DELETE_FRIEND, activity.getString(R.string.delete_desc_by_long_pressed))

                }
                DialogInterface.BUTTON_NEGATIVE -> DaltaviaLog.verbose("FriendRvAdapter", "cancel delete")
            }
        }
        confirmDeleteDialog!!.showSafely(activity.supportFragmentManager)
    }

    /**
     * Removes only the first row with a matching uid through the base adapter's remove. An unknown
     * uid leaves the list unchanged.
     */
    fun removeFriend(uid: String) {
        val size = mData.size
        for (i in 0..size - 1) {
            if (mData.get(i).uid == uid) {
                remove(i)
                break
            }
        }
    }

    companion object {
        private const val TAG = "FriendRvAdapter"
        /**
         * Shows a loading dialog, runs the delete on the io scheduler and handles the result on
         * the main thread. Success and failure both dismiss the dialog before showing a toast, and
         * a failure is also logged. The result of FriendManager.deleteFriend is asserted non-null.
         */
        private fun deleteFriend(uid: String, activity: BaseActivity) {
            DaltaviaLog.verbose(TAG, "delete friend : " + uid)
            val dialog = CommonDialogs.showLoadingDialog(activity, R.string.deleting, true)
            FriendManager.deleteFriend(uid)!!
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ o ->
                        dialog.dismiss()
                        ToastUtil.showStringRes(R.string.delete_success)
                    }, { throwable ->
                        dialog.dismiss()
                        ToastUtil.showStringRes(R.string.delete_fail)
                        DaltaviaLog.logException("FriendRvAdapter", throwable)
                    })

        }
    }
}
