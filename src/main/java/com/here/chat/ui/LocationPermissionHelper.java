package com.here.chat.ui;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import b.a.a_2;

final class LocationPermissionHelper {
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    static void requestLocationPermission(LocationPermissionActivity activity) {
        // Already granted: proceed without asking.
        if (a_2.a((Context) activity, locationPermissions)) {
            activity.checkAndProceed();
            return;
        }

        ActivityCompat.requestPermissions(activity, locationPermissions, 2);
    }

    static void handleLocationPermissionResult(LocationPermissionActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (a_2.a(grantResults)) {
                    activity.checkAndProceed();
                } else {
                    // On denial, this proceeds only if the second a_2.a check on the activity and
                    // the location permissions returns false; otherwise nothing happens.
                    if (!a_2.a(activity, locationPermissions)) {
                        activity.checkAndProceed();
                    }
                }
                break;
            default:
                break;
        }
    }
}
