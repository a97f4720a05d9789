// Stand-in for the vendor map SDK's asset helpers: map images come from the app's assets, from a custom
// asset folder or a custom local folder, or from the default folder assets/tencentmap/mapsdk/.
package com.tencent.tencentmap.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class AssetUtil {
    private static final String DEFAULT_ASSETS = "tencentmap/mapsdk/";
    private static String customAssetsPath;
    private static String customLocalPath;

    private AssetUtil() {}

    public static String getCustomAssetsPath() { return customAssetsPath; }
    public static void setCustomAssetsPath(String path) { customAssetsPath = path; }
    public static String getCustomLocalPath() { return customLocalPath; }
    public static void setCustomLocalPath(String path) { customLocalPath = path; }

    /** The asset at this path, or null. */
    public static InputStream openAsset(Context context, String path) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static InputStream openDefaultAsset(Context context, String name) {
        return openAsset(context, DEFAULT_ASSETS + name);
    }
}
