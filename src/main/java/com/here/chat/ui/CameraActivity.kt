/*
 * Runs a capture-and-review camera screen in two modes. Full-screen mode starts a live preview
 * once the texture view reports the camera open, while the mini mode chosen by the TAKE_PHOTO
 * extra instead shows the bitmap CameraManager already holds. Every click is gated by
 * ClickDebouncer. The CameraManager singleton carries the state between steps: a shot saves its
 * JPEG there, refreshPreview reads the bitmap back, and onDestroy clears it.
 */
package com.here.chat.ui

import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.here.chat.R
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.view.CameraManager
import com.here.chat.util.CameraPermissionHelper
import com.here.chat.util.ClickDebouncer
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import kotlinx.android.synthetic.main.activity_camera.*

class CameraActivity : BaseActivity() {

    private val TAG = "CameraActivity"

    // true when started with the TAKE_PHOTO extra (the mini camera)
    private var inChatMode = false

    companion object {
        const val EXTRA_TYPE = "TAKE_PHOTO"
    }

    override fun initContent(bundle: Bundle?) {
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_camera)
        // Null-safe: a missing extra gives false, and only the exact value "TAKE_PHOTO" turns mini
        // mode on.
        inChatMode = EXTRA_TYPE == intent.getStringExtra(EXTRA_TYPE)
        btn_back_2.setOnClickListener {
            if (!ClickDebouncer.isRapidRepeat())
                finish()
        }
        btn_cancel.setOnClickListener {
            if (!ClickDebouncer.isRapidRepeat())
                finish()
        }
        btn_shoot.setOnClickListener {
            if (!ClickDebouncer.isRapidRepeat()) {
                // The Chinese content string records whether the shot came from the mini or the
                // full-screen camera.
                StatSdk.trackPageEventWithContent(StatConstants.Pages.CAMERA, StatConstants.Camera.TAKE_PICTURE,
                        (if (inChatMode) "在迷你相机中" else "在全屏相机中"))
                CameraManager.getInstance().takePicture(object : Camera.PictureCallback {
                    override fun onPictureTaken(bytes: ByteArray?, camera: Camera?) {
                        // refreshPreview switches to review only if saving leaves a bitmap in
                        // CameraManager; otherwise the shooting controls stay up.
                        CameraManager.getInstance().saveJpegData(bytes)
                        refreshPreview()
                    }
                })
            }
        }
        btn_change_camera.setOnClickListener {
            if (!ClickDebouncer.isRapidRepeat())
                CameraManager.getInstance().openCamera(camera_textureview.surfaceTexture)
        }
        btn_ok.setOnClickListener {
            if (!ClickDebouncer.isRapidRepeat()) {
                StatSdk.trackPageEventWithContent(StatConstants.Pages.CAMERA, StatConstants.Camera.SEND_PICTURE,
                        (if (inChatMode) "迷你相机" else "全屏相机") + "&1")
                CameraManager.getInstance().sendPhoto(this)
            }
        }
        btn_re_shoot.setOnClickListener {
            if (!ClickDebouncer.isRapidRepeat()) {
                picture_camera_view.visibility = View.GONE
                restoreCameraPreview()
            }
        }
        // If the helper reports the permission is already available, the preview starts now;
        // otherwise setup waits for onRequestPermissionsResult.
        if (CameraPermissionHelper.requestCameraPermission(
                        this,
                        getString(R.string.dialog_set_camera_title),
                        getString(R.string.dialog_camera_permission_des)
                )
        ) {
            initCameraPreview()
        }
    }

    // Returns to the shooting state by restarting the preview on the texture. It shows back, shoot
    // and switch, and hides cancel, ok, re-shoot and the picture; refreshPreview sets the exact
    // opposite.
    private fun restoreCameraPreview() {
        val surfaceTexture = camera_textureview.surfaceTexture
        CameraManager.getInstance().startPreview(surfaceTexture)
        btn_back_2.visibility = View.VISIBLE
        btn_cancel.visibility = View.GONE
        picture_camera_view.visibility = View.GONE
        btn_shoot.visibility = View.VISIBLE
        btn_change_camera.visibility = View.VISIBLE
        btn_ok.visibility = View.GONE
        btn_re_shoot.visibility = View.GONE
    }

    private fun refreshPreview() {
        if (CameraManager.getInstance().bitmap != null) {
            btn_back_2.visibility = View.GONE
            btn_cancel.visibility = View.VISIBLE
            btn_shoot.visibility = View.GONE
            btn_change_camera.visibility = View.GONE
            btn_ok.visibility = View.VISIBLE
            btn_re_shoot.visibility = View.VISIBLE
            picture_camera_view.visibility = View.VISIBLE
            picture_camera_view.setImageBitmap(CameraManager.getInstance().bitmap)
        }
    }

    private fun initCameraPreview() {
        // Repeats the TAKE_PHOTO check rather than reading inChatMode, with the same result.
        // Full-screen mode defers startPreview until the texture view's open callback fires.
        if (intent.getStringExtra(EXTRA_TYPE) != EXTRA_TYPE) {
            camera_textureview.setOpenListener(object : CameraManager.CameraOpenListener {
                override fun onOpened() {
                    val surfaceTexture = camera_textureview.surfaceTexture
                    CameraManager.getInstance().startPreview(surfaceTexture)
                }
            })
        } else {
            // Mini mode starts no live preview here and shows a bitmap only if CameraManager
            // already holds one.
            refreshPreview()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The synthetic view may be null by now, hence the check; the view drops its bitmap before
        // CameraManager's is cleared.
        val imageView = picture_camera_view
        if (imageView != null) {
            imageView.setImageBitmap(null)
        }
        CameraManager.getInstance().clearBitmap()
        DaltaviaLog.verbose(TAG, "onDestroy")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Only request code 1 is handled. An empty result array, as on a cancelled request, counts
        // as denied and shows a toast.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCameraPreview()
            } else {
                ToastUtil.showStringRes(R.string.camera_forbiden)
            }
        }
    }

    override fun onBackPressed() {
        // Back is swallowed while CameraManager reports a send in progress.
        if (!CameraManager.getInstance().isSending) {
            super.onBackPressed()
        }
    }
}
