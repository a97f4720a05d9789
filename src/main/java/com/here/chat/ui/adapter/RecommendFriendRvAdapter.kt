/*
 * Binds recommended ContactBean entries into rows whose action button follows each contact's
 * matchRank: 0 offers add, 1 shows applied, 2 hides the button as added, and 3 offers accept. The
 * add listener opens an AddFriendDialog that sets matchRank to 1 once applied. The accept listener
 * confirms on an IO thread and sets matchRank to 2 on success, so a later rebind shows the new
 * state. Both listeners take the contact from the button's tag, set in convert, and both switch
 * the shared jumpOverTv label to the next-step text.
 */
package com.here.chat.ui.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.ContactBean
import com.here.chat.common.hereapi.bean.FriendType
import com.here.chat.logic.manager.DefaultAvatarHelper
import com.here.chat.logic.manager.FriendManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.BaseActivity
import com.here.chat.ui.dialog.AddFriendDialog
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.here.chat.view.AutoBaseQuickAdapter
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.nio.charset.Charset

class RecommendFriendRvAdapter(private val jumpOverTv: TextView) : AutoBaseQuickAdapter<ContactBean, BaseViewHolder>(R.layout.item_add_friend) {
    companion object {
        private val TAG = RecommendFriendRvAdapter::class.java.simpleName
    }
    /**
     * The tag always holds a ContactBean for buttons bound here. The stat event content is the
     * contact type name and friendCount joined by a colon, for example "name:3".
     */
    private val addClickListener = View.OnClickListener { v ->
        val tag = v.tag
        val contact = tag as ContactBean
        addFriend(v, contact)
        StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_RECOMMEND, StatConstants.FriendRecommend.ADD, FriendType.CONTACT.typeName + ":" + contact.friendCount)
    }
    /**
     * Unlike add, this listener changes the next-step label at click time, before the confirmation
     * result arrives.
     */
    private val nextClickListener = View.OnClickListener { v ->
        val tag = v.tag
        val contact = tag as ContactBean
        acceptFriend(v, contact)
        jumpOverTv.setText(R.string.next_step)
    }

    override fun convert(helper: BaseViewHolder, item: ContactBean) {
        val contact: ContactBean = item
        val actionTv = helper.getView<View>(R.id.item_action_tv) as TextView
        // Enabled state, colour, listener and visibility are reset first because a recycled holder
        // keeps whatever the previous row set.
        actionTv.setEnabled(true)
        actionTv.setTextColor(mContext.getResources().getColorStateList(R.color.btn_red_text_color))
        actionTv.setOnClickListener(null)
        // The tag lets listeners and later async callbacks find the contact and check whether the
        // view has since been rebound to another one.
        actionTv.setTag(contact)
        actionTv.setVisibility(View.VISIBLE)
        var bindIcon = true
        // Any matchRank outside 0 to 3 gets no listener or new text and shows a default avatar
        // instead of the contact's image.
        when (contact.matchRank) {
            0 -> {
                actionTv.setOnClickListener(addClickListener)
                helper.setText(R.id.item_action_tv, mContext.getString(R.string.item_action_add))
            }
            1 -> {
                actionTv.setEnabled(false)
                helper.setText(R.id.item_action_tv, mContext.getString(R.string.item_action_applied))
            }
            2 -> {
                actionTv.setEnabled(false)
                actionTv.setVisibility(View.GONE)
                helper.setText(R.id.item_action_tv, mContext.getString(R.string.item_action_added))
            }
            3 -> {
                actionTv.setOnClickListener(nextClickListener)
                helper.setText(R.id.item_action_tv, mContext.getString(R.string.item_action_accept))
            }
            else -> bindIcon = false
        }
        if (bindIcon) {
            val imageView = helper.getView<View>(R.id.item_friend_icon_iv) as SimpleDraweeView
            ImageLoader.loadCircleImageResized(imageView, item.headImgUrl, mContext.getResources().getDimension(R.dimen.item_icon_size).toInt(), mContext.getResources().getDimension(R.dimen.item_icon_size).toInt())
        } else {
            // Pick one of the bundled default avatars from the phone hash
            val phoneHash = contact.phoneHash
            // The index adds the hash length to the first UTF-8 byte of the last character, modulo
            // 9. For "ab3" that is 3 + 51 = 54, and 54 % 9 = 0. An ASCII last character keeps the
            // index in 0 to 8, and an empty phoneHash makes substring throw.
            val index = (phoneHash.length + phoneHash.substring(phoneHash.length - 1, phoneHash.length).toByteArray(Charset.forName("UTF-8"))[0]) % 9
            val avatarRes = DefaultAvatarHelper.getAvatarRes(index)
            var imageView = helper.getView<View>(R.id.item_friend_icon_iv) as SimpleDraweeView
            ImageLoader.loadCircleImageResized(imageView, "res://" + mContext.getPackageName() + "/" + avatarRes, mContext.getResources().getDimension(R.dimen.item_icon_size).toInt(), mContext.getResources().getDimension(R.dimen.item_icon_size).toInt())
        }
        helper.setText(R.id.item_friend_name_tv, contact.getShortNickName())
        // Contacts without a uid show contactCount only when it is above 1. Contacts with a uid
        // show friendCount, together with the app name, only when it is positive.
        if (TextUtils.isEmpty(contact.uid)) {
            if (contact.contactCount <= 1) {
                helper.setVisible(R.id.item_common_friend_tv, false)
            } else {
                helper.setVisible(R.id.item_common_friend_tv, true)
                helper.setText(R.id.item_common_friend_tv, mContext.getString(R.string.item_contacts_friend_count, contact.contactCount))
            }
        } else if (contact.friendCount <= 0) {
            helper.setVisible(R.id.item_common_friend_tv, false)
        } else {
            helper.setVisible(R.id.item_common_friend_tv, true)
            helper.setText(R.id.item_common_friend_tv, mContext.getString(R.string.item_friend_count, contact.friendCount, mContext.getString(R.string.app_name)))
        }

    }

    /**
     * Once the dialog reports an application, the contact is marked applied. The clicked button is
     * updated only if its tag is still this contact, since recycling may have bound it to another
     * row.
     */
    private fun addFriend(v: View, contact: ContactBean) {
        val fragment = AddFriendDialog()
        fragment.setFriendInfo(contact.nickName, contact.uid, 1, mContext.getString(R.string.add_friend_type_phone_book), contact.phoneHash ?: "")
        fragment.onApplied = {
            contact.matchRank = 1
            if (v.tag == contact) {
                val tv = v as TextView
                tv.setText(R.string.item_action_applied)
                tv.setEnabled(false)
            }
            jumpOverTv.setText(R.string.next_step)
        }
        // The adapter's context must be a BaseActivity for this cast to succeed.
        fragment.show((mContext as BaseActivity).supportFragmentManager)
    }


    private fun acceptFriend(v: View, contact: ContactBean) {
        // The request runs on the IO scheduler and both callbacks run on the main thread, so they
        // can touch views.
        FriendManager.confirmAddFriend(contact.uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    contact.matchRank = 2
                    // Updates the button only if it still shows this contact, while the model
                    // change above applies either way.
                    if (v.tag == contact) {
                        (v as TextView).setText(R.string.item_action_added)
                    }
                }, Consumer { throwable ->
                    DaltaviaLog.logException(TAG, throwable)
                    ErrorHandler.reportException(throwable)
                    // This message is passed as the default for getErrorMessageOrDefault, and the
                    // elvis turns a null lookup into an empty string.
                    val msg = mContext.getString(R.string.error_confirm_add_friend) ?: ""
                    ToastUtil.showShort(ErrorHandler.getErrorMessageOrDefault(throwable, mContext, msg))
                })
    }
}
