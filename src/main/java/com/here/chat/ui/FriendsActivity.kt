package com.here.chat.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.here.chat.R
import com.here.chat.logic.manager.FriendManager
import com.here.chat.ui.adapter.FriendRvAdapter

/**
 * "My friends": the friend list; a row opens the friend's profile, a long press deletes.
 */
class FriendsActivity : BaseActivity(), BaseActivity.EntranceMarker {
    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_friends)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val adapter = FriendRvAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.friends_rv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        adapter.setNewData(FriendManager.friendsCopy())
    }
}
