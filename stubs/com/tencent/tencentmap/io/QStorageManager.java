// Stand-in for the vendor map SDK's storage manager: the map SDK's folders under the app's files dir
// (<files>/tencentmapsdk/ with map/, sat/, config/, assets/ and data/). Paths end with a separator.
package com.tencent.tencentmap.io;

import android.content.Context;

import java.io.File;

public final class QStorageManager {
    private static QStorageManager instance;
    private final File root;

    private QStorageManager(Context context) {
        root = new File(context.getApplicationContext().getFilesDir(), "tencentmapsdk");
    }

    public static synchronized QStorageManager getInstance(Context context) {
        if (instance == null) instance = new QStorageManager(context);
        return instance;
    }

    /** Creates the folders. */
    public void init() {
        FileUtil.mkdirs(getMapPath());
        FileUtil.mkdirs(getSatPath());
        FileUtil.mkdirs(getConfigPath());
        FileUtil.mkdirs(getAssetsLoadPath());
        getDataDir().mkdirs();
    }

    private String path(String name) {
        return new File(root, name).getAbsolutePath() + File.separator;
    }

    public String getMapPath() { return path("map"); }
    public String getSatPath() { return path("sat"); }
    public String getConfigPath() { return path("config"); }
    public String getAssetsLoadPath() { return path("assets"); }
    public File getConfigDir() { return new File(getConfigPath()); }
    public File getDataDir() { return new File(root, "data"); }
}
