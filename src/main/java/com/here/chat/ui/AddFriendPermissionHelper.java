/*
 * Checks whether the contacts read permission is already granted and, if so, loads contacts into
 * the add-friend screen at once. Otherwise it only starts the system permission request under code
 * 5.
 */
package com.here.chat.ui;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AddFriendPermissionHelper {

    private static final String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    static void requestContactPermission(AddFriendActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, contactPermissions)) {
            // Contacts are loaded before the footer is removed, and both happen only when the
            // permission is already held.
            activity.loadContacts();
            // remove footer
            if (activity.adapter != null) {
                // A null adapter skips the footer removal but still returns early.
                activity.adapter.removeFooterView(activity.footView);
            }
            return;
        }

        ActivityCompat.requestPermissions(activity, contactPermissions, 5);
    }
}
