/*
 * Once the camera captures a photo, the camera manager stores the JPEG bytes, the camera activity
 * opens with the type extra, and the photo panel is hidden.
 */
package com.here.chat.ui.view

import android.content.Intent
import android.hardware.Camera
import com.here.chat.ui.CameraActivity

class TakePictureCallback(private val clickListener: TakePictureClickListener) : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        CameraManager.getInstance().saveJpegData(data)
        val intent = Intent(clickListener.chatView.context, CameraActivity::class.java)
        intent.putExtra(CameraActivity.EXTRA_TYPE, CameraActivity.EXTRA_TYPE)
        clickListener.chatView.context.startActivity(intent)
        clickListener.chatView.hidePhotoPanel()
    }
}
