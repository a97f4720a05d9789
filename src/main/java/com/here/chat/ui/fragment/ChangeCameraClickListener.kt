/*
 * Camera switch button handler that forwards action code 4 to the fragment's listener, skipping
 * taps that ClickDebouncer reports as rapid repeats.
 */
package com.here.chat.ui.fragment

import android.view.View
import com.here.chat.util.ClickDebouncer
import com.daltavia.utils.DaltaviaLog

class ChangeCameraClickListener(private val fragment: CameraReplyFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        DaltaviaLog.verbose(CameraReplyFragment.getTag(), "btn_change_camera")
        if (!ClickDebouncer.isRapidRepeat()) {
            fragment.listener?.onAction(4)
        }
    }
}
