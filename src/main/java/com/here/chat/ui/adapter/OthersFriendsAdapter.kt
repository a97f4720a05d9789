/*
 * Binds each entry of another user's friend list to a row with avatar, name, friend count and an
 * action area chosen by the entry's status. Tapping the add action opens an AddFriendDialog. On
 * success, the bean is marked applied and the tapped button is updated if it still holds that
 * bean. The addingFriend flag is set when a dialog is shown and cleared on dismiss, which blocks a
 * second dialog.
 */
package com.here.chat.ui.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.OthersFriendBean
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.InitManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.BaseActivity
import com.here.chat.ui.dialog.AddFriendDialog
import com.here.chat.util.ImageLoader
import com.here.chat.view.AutoBaseQuickAdapter

class OthersFriendsAdapter(context: Context) :
        AutoBaseQuickAdapter<OthersFriendBean, BaseViewHolder>(R.layout.item_others_friend) {
    var affiliationFriendName = ""
    var addingFriend = false

    /**
     * Used for resources and strings, and cast to BaseActivity to show the dialog, so the
     * constructor's context must be a BaseActivity.
     */
    private var hostContext: Context? = null

    init {
        this.hostContext = context
    }

    /**
     * Shared by all add buttons. The bean comes from the view tag, which convert sets to the row's
     * item on every bind.
     */
    private val addFriendListener = View.OnClickListener { v ->
        val `object` = v.tag as OthersFriendBean
        addFriend(v, `object`)
        StatSdk.trackPageEvent(StatConstants.Pages.FRIEND_PROFILE,
                StatConstants.FriendProfile.ADD_FRIEND)
    }

    override fun convert(helper: BaseViewHolder, item: OthersFriendBean) {

        // Width and height both come from the same dimen, so the resize is square.
        ImageLoader.loadCircleImageResized(helper.getView<SimpleDraweeView>(R.id.itemIcSdv),
                item.headImgUrl,
                hostContext!!.resources.getDimension(R.dimen.friend_profile_item_head_ic_size).toInt(),
                hostContext!!.resources.getDimension(R.dimen.friend_profile_item_head_ic_size).toInt())

        helper.setText(R.id.nameTv, item.nickName)


        // The count string is formatted from friendCount together with the app name.
        helper.setText(R.id.friendCountTv,
                hostContext!!.getString(R.string.item_friend_count, item.friendCount,
                        hostContext!!.getString(R.string.app_name)))

        val addFriendTv = helper.getView<View>(xyz.nordador.R.id.addFriendTv) as TextView
        // Each bind first resets the button to enabled, red, visible and listener-free, because a
        // recycled row may still carry another status's changes.
        addFriendTv?.apply {
            isEnabled = true
            setBackgroundResource(R.drawable.selector_btn_red)
            setTextColor(context.resources.getColorStateList(R.color.btn_red_text_color))
            setPadding(0, 0, 0, 0)
            tag = item
            visibility = View.VISIBLE
            setOnClickListener(null)
            helper.setVisible(xyz.nordador.R.id.addFriendTv, true)
            helper.setVisible(R.id.commonFriendDescTv, false)
        }
        // A status matching none of the four branches keeps that reset state, with no listener and
        // the text left from the layout or the last bind.
        if (item.status == OthersFriendBean.getStatusOne()) {
            //已添加/已申请
            addFriendTv.isEnabled = false
            addFriendTv.setText(R.string.item_action_applied)
        } else if (item.status == OthersFriendBean.getStatusZero()) {
            //加为朋友
            addFriendTv.setText(R.string.item_action_add)
            addFriendTv.setOnClickListener(addFriendListener)
        } else if (item.status == OthersFriendBean.getStatusTwo()) {
            //共同好友
            helper.setVisible(xyz.nordador.R.id.addFriendTv, false)
            helper.setVisible(R.id.commonFriendDescTv, true)
            helper.setText(R.id.commonFriendDescTv, hostContext!!.getString(R.string.item_common_friend_desc))

            // A mutual friend must exist in FriendManager, since a missing record throws through
            // !!. Its displayName replaces the nickname set above.
            val friendItem = FriendManager.getFriendItem(item.uid)!!
            helper.setText(R.id.nameTv, friendItem.displayName)
        } else if (item.status == OthersFriendBean.getStatusThree()) {
            //本人
            helper.setVisible(xyz.nordador.R.id.addFriendTv, false)
            helper.setVisible(R.id.commonFriendDescTv, true)
            helper.setText(R.id.commonFriendDescTv, hostContext!!.getString(R.string.item_yourself))
        }
    }


    private fun addFriend(v: View, bean: OthersFriendBean) {
        // Taps are ignored while a dialog from an earlier tap is still open.
        if (!addingFriend) {
            val addFriendDialog = AddFriendDialog()
            addFriendDialog.setData(bean.nickName, bean.uid, 2,
                    hostContext!!.getString(R.string.add_friend_type_others,
                            DisplayNameUtil.ellipsize(affiliationFriendName)), bean.phoneHash)
            addFriendDialog.addSuccessListener = { text ->
                bean.status = OthersFriendBean.getStatusOne()
                if (v.tag == bean) {
                    val adapter = v as TextView
                    adapter.setText(R.string.item_action_applied)
                    adapter.isEnabled = false
                }
                InitManager.markStartedOnce()
            }
            addFriendDialog.dismissListener = { addingFriend = false }
            addFriendDialog.showDialog((hostContext as BaseActivity).supportFragmentManager)

            // This is set after showDialog, and dismissListener clears it when the dialog closes.
            addingFriend = true
        }
    }

}
