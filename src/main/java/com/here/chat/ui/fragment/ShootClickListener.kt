/*
 * Shutter button handler: for taps that ClickDebouncer does not reject, it records a take picture
 * stat event with a fixed content string, then forwards action code 0 to the fragment's listener.
 */
package com.here.chat.ui.fragment

import android.view.View
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.util.ClickDebouncer
import com.daltavia.utils.DaltaviaLog

class ShootClickListener(private val fragment: CameraReplyFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        DaltaviaLog.verbose(CameraReplyFragment.getTag(), "btn_shoot")
        if (!ClickDebouncer.isRapidRepeat()) {
            StatSdk.trackPageEventWithContent(
                StatConstants.Pages.CAMERA,
                StatConstants.Camera.TAKE_PICTURE,
                "通过 回复拍照"
            )
            fragment.listener?.onAction(0)
        }
    }
}
