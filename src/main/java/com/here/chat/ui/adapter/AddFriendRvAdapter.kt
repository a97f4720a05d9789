/*
 * Binds a sectioned list of contacts: header rows show a section title, and contact rows delegate
 * avatar, name, count and action-button binding to ContactHelper, passing in two click listeners
 * that the adapter owns.
 */
package com.here.chat.ui.adapter

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.SectionEntity
import com.here.chat.R
import com.here.chat.common.hereapi.bean.ContactBean
import com.here.chat.stat.StatConstants
import com.here.chat.view.AutoBaseSectionQuickAdapter

class AddFriendRvAdapter(list: List<ContactsItem>) : AutoBaseSectionQuickAdapter<ContactsItem, BaseViewHolder>(list) {
    /**
     * Built once per adapter and shared by every row, so rebinding never allocates listeners; this
     * one opens the apply dialog.
     */
    private val recommendClickListener = View.OnClickListener { view ->
        ContactHelper.showApplyDialog(mContext, view,
                StatConstants.Pages.ADD_FRIEND, StatConstants.AddFriend.ADD_RECOMMEND)
    }

    private val acceptClickListener = View.OnClickListener { view ->
        ContactHelper.requestAddFriend(mContext, view,
                StatConstants.Pages.ADD_FRIEND, StatConstants.AddFriend.ACCEPT)
    }

    /**
     * The view returned by initActionView is what bindActionButton wires up, so it must be created
     * first.
     */
    override fun convert(helper: BaseViewHolder, item: ContactsItem) {
        val addView = ContactHelper.initActionView(
                mContext, helper, item.t)
        ContactHelper.bindActionButton(
                mContext, item.t, addView, helper, recommendClickListener, acceptClickListener)
        ContactHelper.bindAvatar(helper, item.t, mContext)
        ContactHelper.bindNameAndCount(item.t, helper, mContext)
    }

    /**
     * Holder and item may be null here; the safe calls skip binding instead of throwing.
     */
    override fun convertHead(holder: BaseViewHolder?, item: ContactsItem?) {
        holder?.setText(R.id.item_title_tv, item?.header)
    }

    companion object {
        private val TAG = AddFriendRvAdapter::class.java.simpleName
    }

}
