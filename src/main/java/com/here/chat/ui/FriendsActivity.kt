package com.here.chat.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.here.chat.R
import com.here.chat.logic.manager.FriendManager
import com.here.chat.ui.adapter.FriendRvAdapter

/**
 * "My friends": the friend list; a row opens the friend's profile, a long press deletes. A friend
 * deleted on the profile screen (its delete broadcast) leaves the list.
 */
class FriendsActivity : BaseActivity(), BaseActivity.EntranceMarker {
    private val deletedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter.removeFriend(intent.getStringExtra(FriendProfileActivity.KEY_FRIEND_UID) ?: return)
        }
    }
    private lateinit var adapter: FriendRvAdapter

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_friends)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        adapter = FriendRvAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.friends_rv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        adapter.setNewData(FriendManager.friendsCopy())
        val filter = IntentFilter(FriendProfileActivity.deleteFriendAction)
        // the app's own broadcast: Android 13 and later ask that a receiver say so
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(deletedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(deletedReceiver, filter)
    }

    override fun onDestroy() {
        // initContent, which registers it, is skipped when the screen is sent back to the splash
        if (::adapter.isInitialized) unregisterReceiver(deletedReceiver)
        super.onDestroy()
    }
}
