package com.here.chat.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.here.chat.R
import com.here.chat.common.hereapi.bean.ContactBean
import com.here.chat.logic.manager.ContactsManager
import com.here.chat.ui.adapter.AddFriendRvAdapter
import com.here.chat.ui.adapter.ContactsItem
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * "Add friend": the phone-book contacts that use the app, in two sections (not yet friends, then
 * friends). Without the contacts permission a footer asks for it (request code 5).
 */
class AddFriendActivity : BaseActivity() {
    @JvmField
    var adapter: AddFriendRvAdapter? = null
    @JvmField
    var footView: View? = null

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_add_friend)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        adapter = AddFriendRvAdapter(ArrayList())
        footView = layoutInflater.inflate(R.layout.foot_import_contacts, null)
        footView!!.setOnClickListener { AddFriendPermissionHelper.requestContactPermission(this) }
        adapter!!.addFooterView(footView)
        val recyclerView = findViewById<RecyclerView>(R.id.add_friend_rv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        AddFriendPermissionHelper.requestContactPermission(this)
    }

    fun loadContacts() {
        ContactsManager.importContacts {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showContacts(it) }, { DaltaviaLog.logException(TAG, it) })
    }

    private fun showContacts(contacts: List<ContactBean>) {
        if (isFinishing) return
        val (friends, others) = contacts.partition { it.matchRank == 2 }
        val items = ArrayList<ContactsItem>()
        if (others.isNotEmpty()) {
            items.add(ContactsItem(true, getString(R.string.add_friend)))
            others.mapTo(items) { ContactsItem(it) }
        }
        if (friends.isNotEmpty()) {
            items.add(ContactsItem(true, getString(R.string.friend_count, friends.size.toString())))
            friends.mapTo(items) { ContactsItem(it) }
        }
        adapter!!.setNewData(items)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5 && grantResults.isNotEmpty() && grantResults.all { it == 0 }) {
            loadContacts()
            adapter?.removeFooterView(footView)
        }
    }

    companion object {
        private const val TAG = "AddFriendActivity"
    }
}
