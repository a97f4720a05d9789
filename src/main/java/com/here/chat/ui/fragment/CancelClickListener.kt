/*
 * Cancel button handler: it forwards action code 6 when the tap is not a rapid repeat, then resets
 * the fragment's buttons to the idle set on every tap.
 */
package com.here.chat.ui.fragment

import android.view.View
import com.here.chat.util.ClickDebouncer
import com.daltavia.utils.DaltaviaLog

class CancelClickListener(private val fragment: CameraReplyFragment): View.OnClickListener {
    override fun onClick(v: View) {
        DaltaviaLog.verbose(CameraReplyFragment.getTag(), "btn_back")
        if (!ClickDebouncer.isRapidRepeat()) {
            fragment.listener?.onAction(6)
        }
        fragment.resetIdleViews()
    }
}
