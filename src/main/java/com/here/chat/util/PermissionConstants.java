/*
 * Holds the permission-name arrays passed to runtime permission requests, such as the camera array
 * that CameraPermissionHelper requests.
 */
package com.here.chat.util;

import android.Manifest;
import android.os.Build;
import android.support.annotation.RequiresApi;

public final class PermissionConstants {

    public static final String[] CAMERA_PERMISSIONS = new String[]{
        Manifest.permission.CAMERA,// "android.permission.CAMERA"
    };

    public static final String[] WRITE_STORAGE_PERMISSIONS = new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE,// "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * READ_EXTERNAL_STORAGE was added in API 16, so the annotation limits use of this array to
     * Jelly Bean and later.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static final String[] READ_STORAGE_PERMISSIONS =new String[]{
        Manifest.permission.READ_EXTERNAL_STORAGE,// "android.permission.READ_EXTERNAL_STORAGE"
    };

}
