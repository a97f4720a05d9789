/*
 * Runs the splash screen's permission sequence: READ_PHONE_STATE under request code 0, then
 * WRITE_EXTERNAL_STORAGE under code 1, with handlePermissionResult routing each result by its
 * code. A permission that is already held or newly granted calls the matching SplashActivity
 * callback. A phone-state denial records a preference flag and moves straight on to the storage
 * request. A storage denial opens a dialog that cannot be cancelled and whose button asks again,
 * so the request repeats after each denial.
 */
package com.here.chat.ui

import android.Manifest
import android.support.v4.app.ActivityCompat
import com.here.chat.R
import com.here.chat.common.text.PrefUtils
import com.here.chat.ui.dialog.PlainTextDialog
import com.daltavia.utils.DaltaviaLog
import permissions.dispatcher.PermissionUtils

/**
 * SplashActivity 权限处理辅助类
 */
object SplashPermissionHelper {

    private val phoneStatePermissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
    private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    // ==================== 权限请求 ====================

    fun requestPhoneStatePermission(activity: SplashActivity) {
        if (PermissionUtils.hasSelfPermissions(activity, *phoneStatePermissions)) {
            activity.onReadPhoneStatePermissionYes()
        } else {
            ActivityCompat.requestPermissions(activity, phoneStatePermissions, 0)
        }
    }

    fun requestStoragePermission(activity: SplashActivity) {
        if (PermissionUtils.hasSelfPermissions(activity, *storagePermissions)) {
            activity.onWriteExternalStoragePermissionYes()
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1)
        }
    }

    // ==================== 权限结果回调 ====================

    fun handlePermissionResult(activity: SplashActivity, requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            0 -> {
                if (PermissionUtils.verifyPermissions(*grantResults)) {
                    activity.onReadPhoneStatePermissionYes()
                } else {
                    DaltaviaLog.verbose(SplashActivity.TAG, "onReadPhoneStatePermissionNo")
                    // Denial does not halt the splash flow; it continues with the storage request.
                    PrefUtils.putBoolean("is_show_read_phone_state_permission", true)
                    requestStoragePermission(activity)
                }
            }
            1 -> {
                if (PermissionUtils.verifyPermissions(*grantResults)) {
                    activity.onWriteExternalStoragePermissionYes()
                } else {
                    DaltaviaLog.verbose(SplashActivity.TAG, "onWriteExternalStoragePermissionNo  ===>")
                    // This guard stops a second dialog from stacking when a result arrives while
                    // the first is still showing.
                    if (activity.dialog?.isShowing == true) return

                    activity.dialog = PlainTextDialog(activity).apply {
                        setTitleText(activity.getString(R.string.dialog_title_storage_permiss))
                        setDescription(activity.getString(R.string.dialog_desc_storage_permiss))
                        yesButtonText = activity.getString(R.string.dialog_bottom_storage_permiss)
                        dismissOnClick = false
                        setCanceledOnTouchOutside(false)
                        setCancelable(false)
                        // The listener dismisses the dialog itself before requesting again,
                        // because the dialog is set not to close on click, on an outside touch or
                        // on back.
                        listener = { _, _ ->
                            activity.dialog?.dismiss()
                            requestStoragePermission(activity)
                        }
                    }.also { it.show() }
                }
            }
        }

    }

}
