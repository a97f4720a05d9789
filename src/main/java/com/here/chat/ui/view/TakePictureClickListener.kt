/*
 * On a click the debouncer does not reject, records a camera stat event and asks the camera
 * manager to take a picture, which is handled by a TakePictureCallback.
 */
package com.here.chat.ui.view

import android.view.View
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.util.ClickDebouncer

class TakePictureClickListener(val chatView: ChatView) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!ClickDebouncer.isRapidRepeat()) {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.CAMERA, StatConstants.Camera.TAKE_PICTURE, "在迷你相机中")
            CameraManager.getInstance().takePicture(TakePictureCallback(this))
        }
    }
}
