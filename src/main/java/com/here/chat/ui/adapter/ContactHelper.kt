/*
 * Fills the rows of a contact list and handles the row's action button. The bind methods read a
 * ContactBean and fill a BaseViewHolder's avatar, names, count line and button. initActionView
 * must run before bindActionButton, so that each recycled button starts out enabled, with no
 * listener and with the current bean in its tag. The click handlers read that bean back from the
 * tag and act on it. They then store a new matchRank (2 for added, 1 for applied) in the bean, so
 * the next bind shows the new state.
 */
package com.here.chat.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.ContactBean
import com.here.chat.common.hereapi.bean.FriendType
import com.here.chat.logic.manager.ContactsManager
import com.here.chat.logic.manager.DefaultAvatarHelper
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.InitManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.BaseActivity
import com.here.chat.ui.dialog.AddFriendDialog
import com.here.chat.util.ErrorHandler
import com.here.chat.util.HighlightUtil
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers

object ContactHelper {
    private val TAG = ContactHelper::class.java.simpleName

    @JvmStatic
    val tag: String
        get() = TAG

    /**
     * Confirms a friend request for the bean held in the view's tag. The stats event is sent right
     * away, before the request finishes and whatever its outcome.
     */
    @JvmStatic
    fun requestAddFriend(context: Context, view: View, page: StatConstants.Pages, action: Enum<*>) {
        val itemBean = view.tag as ContactBean
        // The button stays disabled until the request ends, so repeated taps can't send it twice.
        // Only the error path enables it again.
        view.isEnabled = false
        FriendManager.confirmAddFriend(itemBean.uid)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // bindActionButton shows rank 2 as a disabled "added" button, so this state
                    // survives rebinding.
                    itemBean.matchRank = 2

                    // The row may have been recycled for another contact while the request ran, so
                    // the text changes only if the view still holds this bean.
                    if (view.tag == itemBean) {
                            (view as TextView).setText(R.string.item_action_added)
                    }
                },{ e: Throwable ->
                    view.isEnabled = true
                    ToastUtil.showShort(ErrorHandler.getErrorMessage(e, context, R.string.error_network_problem))
                    ErrorHandler.reportException(e)
                    DaltaviaLog.logException(tag, e)
                })
        StatSdk.trackPageEvent(page, action)
    }

    /**
     * Opens the add-friend dialog for the tagged bean with type 1 and the phone-book label. An
     * empty string is passed when the bean has no phone hash.
     */
    @SuppressWarnings("SameParameterValue")
    @JvmStatic
    fun showApplyDialog(context: Context, view: View, page: StatConstants.Pages, action: Enum<*>) {
        val itemBean = view.tag as ContactBean
        val dialog = AddFriendDialog()
        dialog.setData(itemBean.nickName, itemBean.uid,
                1, context.getString(R.string.add_friend_type_phone_book), itemBean.phoneHash?:"")
        // On success, rank 1 makes later binds show the disabled "applied" button. The view is
        // changed only if it is still bound to this bean.
        dialog.applySuccessListener = {
            itemBean.matchRank = 1
            if (view.tag == itemBean) {
                (view as TextView).let {
                    it.setText(R.string.item_action_applied)
                    it.isEnabled = false
                }
            }
            InitManager.markStartedOnce()
        }

        // The context must be a BaseActivity, or this cast throws before the dialog is shown.
        dialog.show((context as BaseActivity).supportFragmentManager)

        StatSdk.trackPageEventWithContent(page, action, FriendType.CONTACT.typeName + ":" + itemBean.friendCount)
    }

    /**
     * Resets the button because rows are recycled: enabled, red style, no click listener, tag set
     * to this item, and visible. Its text is not reset here.
     */
    @JvmStatic
    fun initActionView(context: Context, helper: BaseViewHolder, item: ContactBean): TextView {
        (helper.getView<View>(R.id.item_action_tv) as TextView).let {
            it.isEnabled = true
            it.setBackgroundResource(R.drawable.selector_btn_red)
            it.setTextColor(context.resources.getColorStateList(R.color.btn_red_text_color))

            it.setOnClickListener(null)
            it.tag = item
            it.visibility = View.VISIBLE
            return it
        }
    }

    /**
     * Picks the text and listener from matchRank: 0 means add, 1 applied and disabled, 2 added and
     * disabled, 3 accept. Any other rank keeps the state from initActionView and the previous
     * text.
     */
    @JvmStatic
    fun bindActionButton(context: Context, item: ContactBean, actionView: TextView, helper: BaseViewHolder, mOnAddFriendClickListener: View.OnClickListener, mOnPassApplyFriendClickListener: View.OnClickListener) {
        when (item.matchRank) {
            0 -> {
                actionView.setOnClickListener(mOnAddFriendClickListener)
                helper.setText(R.id.item_action_tv, context.getString(R.string.item_action_add))
            }
            1 -> {
                actionView.isEnabled = false
                helper.setText(R.id.item_action_tv,context.getString(R.string.item_action_applied))
            }
            2 -> {
                actionView.isEnabled = false
                helper.setText(R.id.item_action_tv,context.getString(R.string.item_action_added))
            }
            3 -> {
                actionView.setOnClickListener(mOnPassApplyFriendClickListener)
                helper.setText(R.id.item_action_tv, context.getString(R.string.item_action_accept))
            }
        }
    }

    @JvmStatic
    fun bindAvatar(helper: BaseViewHolder, item: ContactBean, context: Context) {
        // ranks 4 and 5 get a default avatar chosen from the phone hash
        val type = if (item.matchRank == 4 || item.matchRank == 5) 1 else 0
        val size = context.resources.getDimension(R.dimen.item_icon_size).toInt()
        val sv = helper.getView<View>(R.id.item_friend_icon_iv) as SimpleDraweeView
        if (type == 0) {
            ImageLoader.loadCircleImageResized(sv, item.headImgUrl, size, size)
        } else {
            // Needs a non-empty phoneHash and takes the first UTF-8 byte of its last character.
            // For example, "ab3" has length 3 and a last byte of 51, so the index is (3 + 51) % 9
            // = 0.
            val folder = item.phoneHash.substring(item.phoneHash.length - 1, item.phoneHash.length).toByteArray()[0]
            val index = (item.phoneHash.length + folder) % 9
            ImageLoader.loadCircleImageResized(sv, "res://" + context.packageName + "/" + DefaultAvatarHelper.getAvatarRes(index), size, size)
        }
    }

    @JvmStatic
    fun bindNameAndCount(item: ContactBean, helper: BaseViewHolder, context: Context) {
        val phoneName = ContactsManager.lookupContactName(item.phoneHash)
        // The bracketed contact-name line stays empty when the bean has no uid, when no contact
        // name is found for its hash, or when the person is already a friend.
        if (TextUtils.isEmpty(item.uid) || TextUtils.isEmpty(phoneName)) {
            helper.setText(R.id.item_friend_name_tv_2, "")
        } else if (FriendManager.isFriend(item.uid)) {
            helper.setText(R.id.item_friend_name_tv_2, "")
        } else { //从联系人开始查找
            if (item.searchType == ContactBean.SearchType.ContactName ) {
                HighlightUtil.setHighlightText(helper.getView(R.id.item_friend_name_tv_2), "($phoneName)", item.matchText?.toString())
            } else {
                helper.setText(R.id.item_friend_name_tv_2, "($phoneName)")
            }
        }

        // Friends show their display name from FriendManager. The !! assumes that when isFriend is
        // true, the friend item exists.
        val nickName = if (!TextUtils.isEmpty(item.uid) && FriendManager.isFriend(item.uid)) {
            FriendManager.getFriendItem(item.uid)!!.displayName
        } else {
            item.nickName
        }

        if (item.searchType == ContactBean.SearchType.NickName || item.searchType ==ContactBean.SearchType.Remark) {
            HighlightUtil.setHighlightText(helper.getView(R.id.item_friend_name_tv), nickName, item.matchText?.toString())
        } else {
            helper.setText(R.id.item_friend_name_tv, nickName)
        }


        if (TextUtils.isEmpty(item.uid)) {
            // A row without a uid shows contactCount only when it is above 1, so a count of 1
            // hides the line.
            if (item.contactCount <= 1) {
                helper.setVisible(R.id.item_common_friend_tv, false)
            } else {
                helper.setVisible(R.id.item_common_friend_tv, true)
                helper.setText(R.id.item_common_friend_tv, context.getString(R.string.item_contacts_friend_count, item.contactCount))
            }
        } else { //根据共同好友数是否>0
            // The line is hidden first so a recycled row can't keep old text. Common friends take
            // priority over the total friend count, and a friendCount of 1 or less leaves the line
            // hidden.
            helper.setVisible(R.id.item_common_friend_tv, false)

            if (item.commonFriendCount > 0) {
                helper.setVisible(R.id.item_common_friend_tv, true)
                helper.setText(R.id.item_common_friend_tv, context.getString(R.string.item_contacts_common_friend_count, item.commonFriendCount))
            } else if (item.friendCount > 1) {
                helper.setVisible(R.id.item_common_friend_tv, true)
                helper.setText(R.id.item_common_friend_tv, context.getString(R.string.item_friend_count, item.friendCount, context.getString(R.string.app_name)))
            }
        }
    }
}
