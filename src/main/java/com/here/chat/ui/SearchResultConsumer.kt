/*
 * Receives a search result list and shows it in the friend sheet. It makes the recycler view
 * visible, calls hideLoading, and replaces the adapter's data with the list.
 */
package com.here.chat.ui

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText

import com.here.chat.R
import com.here.chat.ui.adapter.SearchFriendAdapter
import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

class SearchResultConsumer(private val activity: HomeActivity, private val adapter: SearchFriendAdapter) : Consumer<ArrayList<com.here.chat.ui.adapter.ContactItem>> {
    override fun accept(searchItemBeanList: ArrayList<com.here.chat.ui.adapter.ContactItem>) {
        activity.findViewById<ConstraintLayout>(R.id.sheet_friend_list).findViewById<RecyclerView>(R.id.friend_recycler_view).visibility = View.VISIBLE
        hideLoading(activity)

        DaltaviaLog.debug("HomeActivity", "searchItemBeanList.size = " + searchItemBeanList.size)
        adapter.setNewData(searchItemBeanList)
        activity.apply {
            with (findViewById<ConstraintLayout>(R.id.sheet_friend_list).findViewById<EditText>(R.id.search_box)) {
                // Removing before adding keeps exactly one copy of searchBoxTextWatcher on the
                // box, because TextView keeps a list of watchers and would otherwise register it
                // again for every result.
                removeTextChangedListener(searchBoxTextWatcher)
                addTextChangedListener(searchBoxTextWatcher)
            }
        }
    }
}
