/*
 * Handles the fine and coarse location permissions for the location screen using request code 2.
 * The request method proceeds at once when both are held. The result handler proceeds on a full
 * grant, and also on a denial when the system would show no rationale, so the screen continues
 * rather than waiting.
 */
package com.here.chat.ui;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LocationPermissionHelper {
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    static void requestLocationPermission(LocationPermissionActivity activity) {
        // Both fine and coarse location must be granted for the immediate path; holding only one
        // still triggers the system request.
        if (PermissionUtils.hasSelfPermissions((Context) activity, locationPermissions)) {
            activity.checkAndProceed();
            return;
        }

        // Code 2 ties this request to the case in handleLocationPermissionResult.
        ActivityCompat.requestPermissions(activity, locationPermissions, 2);
    }

    static void handleLocationPermissionResult(LocationPermissionActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Granted only when every entry in grantResults is granted; a partial grant takes
                // the denial branch.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.checkAndProceed();
                } else {
                    // On denial, this proceeds only if the shouldShowRequestPermissionRationale check on the activity and
                    // the location permissions returns false; otherwise nothing happens.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
                        activity.checkAndProceed();
                    }
                }
                break;
            default:
                break;
        }
    }
}
