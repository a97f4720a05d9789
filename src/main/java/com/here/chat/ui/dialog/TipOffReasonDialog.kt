/*
 * Bottom dialog that offers four report reasons and passes the tapped row's number to
 * reasonCallback: 1 for reason_1 through 4 for reason_4. The layout comes from getLayoutId, and
 * the clicks are wired once the view exists.
 */
package com.here.chat.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.here.chat.R

class TipOffReasonDialog : BaseBottomDialog() {

    /**
     * The caller sets this before the user taps a row; while it is null, taps on the reason rows
     * do nothing.
     */
    var reasonCallback: ((Int) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_dialog_tip_off_reason
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.reason_1).setOnClickListener {
            reasonCallback?.invoke(1)
        }
        view!!.findViewById<TextView>(R.id.reason_2).setOnClickListener {
            reasonCallback?.invoke(2)
        }
        view!!.findViewById<TextView>(R.id.reason_3).setOnClickListener {
            reasonCallback?.invoke(3)
        }
        view!!.findViewById<TextView>(R.id.reason_4).setOnClickListener {
            reasonCallback?.invoke(4)
        }
    }
}
