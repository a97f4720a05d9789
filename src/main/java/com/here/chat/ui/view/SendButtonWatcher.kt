/*
 * TextWatcher that replaces the photo button with the send button once the input holds text, and
 * switches back when the field is cleared; only onTextChanged acts.
 */
package com.here.chat.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout

import com.here.chat.R

class SendButtonWatcher(private val chatView: ChatView) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // TextUtils.isEmpty treats null and zero-length text alike, so a null sequence also brings
        // back the photo button.
        if (TextUtils.isEmpty(s)) {
            chatView.findViewById<RelativeLayout>(R.id.photo_btn_layout).visibility = View.VISIBLE
            chatView.findViewById<RelativeLayout>(R.id.btn_send_layout).visibility = View.GONE
        } else {
            chatView.findViewById<RelativeLayout>(R.id.photo_btn_layout).visibility = View.GONE
            chatView.findViewById<RelativeLayout>(R.id.btn_send_layout).visibility = View.VISIBLE
        }
    }
}
