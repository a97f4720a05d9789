/*
 * Checks READ_CONTACTS before letting ImportContactsActivity import. When the permission is
 * missing it requests it, and the result comes back through handleContactsPermissionResult under
 * the shared request code 3.
 */
package com.here.chat.ui

import android.Manifest
import android.support.v4.app.ActivityCompat
import com.here.chat.R
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.util.ErrorHandler
import permissions.dispatcher.PermissionUtils

/**
 * 读取联系人权限处理
 */
object ContactsPermissionHelper {

    private val phoneContactsPermissions = arrayOf(Manifest.permission.READ_CONTACTS)

    fun requestContactsPermission(activity: ImportContactsActivity) {
        if (PermissionUtils.hasSelfPermissions(activity, *phoneContactsPermissions)) {
            activity.importContacts()
        } else {
            // handleContactsPermissionResult must match this same code 3; it ignores any other
            // code.
            ActivityCompat.requestPermissions(activity, phoneContactsPermissions, 3)
        }
    }

    fun handleContactsPermissionResult(activity: ImportContactsActivity, requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            3 -> {
                if (PermissionUtils.verifyPermissions(*grantResults)) {
                    activity.importContacts()
                } else {
                    // 彻底拒绝权限时，就不会显示权限弹框
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, *phoneContactsPermissions)) {
                        val title = activity.getString(R.string.dialog_title_import_contacts)
                        val desc = activity.getString(R.string.dialog_import_contacts_des, activity.getString(R.string.app_name))
                        CommonDialogs.showGoToSettingsDialog(activity, title, desc)
                    } else {
                        // A plain denial that can still be asked again is logged as an error
                        // event, and the activity shows its prompt instead of importing.
                        StatSdk.trackEvent(ErrorHandler.createCommonErrorEvent("user denied concat permission"))
                        activity.showReadyPrompt()
                    }
                }
            }
        }
    }
}
