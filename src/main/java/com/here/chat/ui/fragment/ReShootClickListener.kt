/*
 * Re-shoot button handler: when the tap is not a rapid repeat, it forwards action code 1 and
 * returns the fragment's buttons to the idle set.
 */
package com.here.chat.ui.fragment

import android.view.View
import com.here.chat.util.ClickDebouncer
import com.daltavia.utils.DaltaviaLog

class ReShootClickListener(private val fragment: CameraReplyFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        DaltaviaLog.verbose(CameraReplyFragment.getTag(), "btn_re_shoot")
        if (!ClickDebouncer.isRapidRepeat()) {
            fragment.listener?.onAction(1)
            fragment.resetIdleViews()
        }
    }
}
