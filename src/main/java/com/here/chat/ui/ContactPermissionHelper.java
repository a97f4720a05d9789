/*
 * Handles the contacts read permission for the defend-contact screen. requestContactPermission
 * either reports the grant at once or asks the system under code 4. The activity must pass its
 * permission result to handleContactPermissionResult, which turns code 4 into a grant or deny
 * callback.
 */
package com.here.chat.ui;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ContactPermissionHelper {

    private static final String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    static void requestContactPermission(AddDefendContactActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, contactPermissions)) {
            activity.onContactsPermissionGranted();
            return;
        }

        // Code 4 must match the case in handleContactPermissionResult, or the answer is ignored.
        ActivityCompat.requestPermissions(activity, contactPermissions, 4);
    }

    static void handleContactPermissionResult(AddDefendContactActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 4:
                // Granted only if every entry in grantResults is granted; the denial callback is
                // static and gets no activity.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onContactsPermissionGranted();
                } else {
                    AddDefendContactActivity.onContactsPermissionDenied();
                }

                break;
            default:
                // Results for other request codes belong to other permission requests and are
                // ignored here.
                break;
        }
    }
}
