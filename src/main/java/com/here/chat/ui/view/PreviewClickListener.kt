package com.here.chat.ui.view

import android.support.v7.widget.RecyclerView
import android.view.View
import com.here.chat.R
import com.here.chat.logic.manager.ChatItemTypes
import com.here.chat.ui.PreviewAndChoseActivity

class PreviewClickListener(private val chatView: ChatView) : View.OnClickListener {
    override fun onClick(view: View) {

        // when the first cell is the camera entry, the photo index is shifted by one
        if (chatView.findViewById<RecyclerView>(R.id.small_recyclerView).adapter!!.getItemViewType(0) == ChatItemTypes.getTypeCamera()) {
            // Subtracts one so the tag indexes the folder's photos rather than grid cells; for
            // example, cell 3 opens photo 2 when cell 0 is the camera.
            PreviewAndChoseActivity.start(chatView.context, chatView.imageFolder!!, view.tag as Int - 1)
        } else {
            PreviewAndChoseActivity.start(chatView.context, chatView.imageFolder!!, view.tag as Int)
        }
    }
}
