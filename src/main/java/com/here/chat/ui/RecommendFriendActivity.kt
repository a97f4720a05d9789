package com.here.chat.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.here.chat.R
import com.here.chat.logic.manager.ContactsManager
import com.here.chat.ui.adapter.RecommendFriendRvAdapter
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * After the contacts import: the imported contacts that use the app, to add or accept. The top
 * label skips to the home screen ("next step" once a request was sent).
 */
class RecommendFriendActivity : BaseActivity() {
    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_recommend_friend)
        val jumpOverTv = findViewById<TextView>(R.id.jump_over_tv)
        jumpOverTv.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
        val adapter = RecommendFriendRvAdapter(jumpOverTv)
        val recyclerView = findViewById<RecyclerView>(R.id.recommend_rv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        ContactsManager.observeConvertedContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ adapter.setNewData(it.filter { c -> c.matchRank != 2 }) }, { DaltaviaLog.logException("RecommendFriendActivity", it) })
    }
}
