package com.here.chat.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import com.here.chat.ui.dialog.CommonDialogs;

/**
 * Helper to ask camera permission for first time and show dialog for user to setting for second time.
 */
public class CameraPermissionHelper {
    private static final String TAG = CameraPermissionHelper.class.getSimpleName();

    private static final String[] CAMERA_PERMISSION = new String[]{
            Manifest.permission.CAMERA,
    };

    private static boolean hasRequestedCameraPermission = false;

    /**
     * Returns the result of whether CAMERA permission exist.
     * @return true exist otherwise false
     */
    public static boolean requestCameraPermission(Activity activity, String title, String msg) {

        boolean hasCameraPermission = permissions.dispatcher.PermissionUtils.hasSelfPermissions((Context) activity, CAMERA_PERMISSION);
        if (!hasCameraPermission) {
            if (hasRequestedCameraPermission) {
                CommonDialogs.INSTANCE.showGoToSettingsDialog(activity, title, msg);
            } else {
                ActivityCompat.requestPermissions(
                        activity, PermissionConstants.CAMERA_PERMISSIONS, 1);
                hasRequestedCameraPermission = true;
            }
        } else {
            hasRequestedCameraPermission = false;
        }
        return hasCameraPermission;
    }
}
