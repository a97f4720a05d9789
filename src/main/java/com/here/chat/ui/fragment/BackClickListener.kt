/*
 * Click handler for the back button on the camera reply screen; it forwards action code 3 to the
 * fragment's listener unless ClickDebouncer reports a rapid repeat.
 */
package com.here.chat.ui.fragment

import android.view.View
import com.here.chat.util.ClickDebouncer
import com.daltavia.utils.DaltaviaLog

class BackClickListener(private val fragment: CameraReplyFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        DaltaviaLog.verbose(CameraReplyFragment.getTag(), "btn_back")
        if (!ClickDebouncer.isRapidRepeat()) {
            fragment.listener?.onAction(3)
        }
    }
}
