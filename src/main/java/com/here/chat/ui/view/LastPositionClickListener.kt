/*
 * Only logs the chat list's last visible item position on click; the cast assumes the list uses a
 * LinearLayoutManager.
 */
package com.here.chat.ui.view

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.here.chat.R
import com.daltavia.utils.DaltaviaLog

class LastPositionClickListener(private val chatView: ChatView) : View.OnClickListener {
    override fun onClick(v: View) {
        val p = (chatView.findViewById<RecyclerView>(R.id.chat_list).layoutManager as LinearLayoutManager)
                .findLastVisibleItemPosition()
        DaltaviaLog.debug(ChatView.TAG, "chat last view position p = $p")
    }
}
