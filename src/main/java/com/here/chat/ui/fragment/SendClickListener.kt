/*
 * Confirm button handler: for taps that ClickDebouncer does not reject, it records a send picture
 * stat event with a fixed content string, then forwards action code 5 to the fragment's listener.
 */
package com.here.chat.ui.fragment

import android.view.View
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.util.ClickDebouncer
import com.daltavia.utils.DaltaviaLog

class SendClickListener(private val fragment: CameraReplyFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        DaltaviaLog.verbose(CameraReplyFragment.getTag(), "btn_ok: should save and send picture")
        if (!ClickDebouncer.isRapidRepeat()) {
            StatSdk.trackPageEventWithContent(
                StatConstants.Pages.CAMERA,
                StatConstants.Camera.SEND_PICTURE,
                "回复照片&1"
            )
            fragment.listener?.onAction(5)
        }
    }
}
