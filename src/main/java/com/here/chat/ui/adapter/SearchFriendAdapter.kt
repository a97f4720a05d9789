/*
 * Shows search results as a multi-type list of ContactItem entries: section titles, applicant
 * rows, recommended contacts with add or accept buttons, and a no-result message. Title rows get
 * full-span handling through FullSpanUtil, both when the adapter attaches and as each holder
 * attaches. Clicks go to ContactHelper together with the search page stat keys.
 */
package com.here.chat.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.here.chat.R
import com.here.chat.common.hereapi.bean.ContactBean
import com.here.chat.stat.StatConstants
import com.here.chat.view.AutoBaseMultiItemQuickAdapter
import com.oushangfeng.pinnedsectionitemdecoration.utils.FullSpanUtil

class SearchFriendAdapter(data: List<ContactItem>) : AutoBaseMultiItemQuickAdapter<ContactItem, BaseViewHolder>(data) {

    companion object {
        private val TAG = SearchFriendAdapter::class.java.simpleName
    }

    private val addClickListener = View.OnClickListener { v ->
        ContactHelper.showApplyDialog(mContext, v, StatConstants.Pages.SEARCH, StatConstants.Search.ADD_FRIEND)
    }

    private val acceptClickListener = View.OnClickListener { v ->
        ContactHelper.requestAddFriend(mContext, v, StatConstants.Pages.SEARCH, StatConstants.Search.ACCEPT)
    }

    /**
     * Each ContactItem type maps to one layout, and convert expects the view ids of the matching
     * layout.
     */
    init {
        addItemType(ContactItem.typeContact, R.layout.item_title)
        addItemType(ContactItem.typeApply, R.layout.item_friend)
        addItemType(ContactItem.typeRecommend, R.layout.item_add_friend)
        addItemType(ContactItem.typeGroup, R.layout.item_seach_no_result)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Applies full-span handling to typeContact title rows for the whole RecyclerView.
        FullSpanUtil.onAttachedToRecyclerView(recyclerView, this as RecyclerView.Adapter<*>, ContactItem.typeContact)
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Repeats the full-span handling for each holder as it attaches, for typeContact rows.
        FullSpanUtil.onViewAttachedToWindow(holder, this, ContactItem.typeContact)
    }

    override fun convert(helper: BaseViewHolder, item: ContactItem) {
        when {
            item.getItemType() == ContactItem.typeGroup -> helper.setText(R.id.no_result_tv, item.title)
            item.getItemType() == ContactItem.typeContact -> helper.setText(R.id.item_title_tv, item.title)
            item.getItemType() == ContactItem.typeApply -> {
                // Applicant and recommend rows need a non-null contact, and the !! throws
                // otherwise. The more icon is hidden for applicants.
                bindContact(helper, item.contact!!)
                helper.setVisible(R.id.item_action_more_iv, false)
            }
            item.getItemType() == ContactItem.typeRecommend -> {
                // The action view is prepared before the button is bound to the add or accept
                // listener, and the avatar and name are bound last.
                val actionTv = ContactHelper.initActionView(mContext, helper, item.contact!!)
                ContactHelper.bindActionButton(mContext, item.contact!!, actionTv, helper, addClickListener, acceptClickListener)
                bindContact(helper, item.contact!!)
            }
            else -> {
            }
        }
    }

    private fun bindContact(helper: BaseViewHolder, contact: ContactBean) {
        ContactHelper.bindAvatar(helper, contact, mContext)
        ContactHelper.bindNameAndCount(contact, helper, mContext)
    }

}
