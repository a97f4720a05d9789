/*
 * Copies bundled config files from the app's "config" assets folder into the storage config
 * directory, keeping a version number for each file in SettingsStore. updateOfflineConfig makes
 * sure the target directory exists and registers the known target file with a ConfigCopier.
 * copyConfigs then walks the asset names and matches each one to a registered item. It copies an
 * asset when its version is higher than the stored one, or on any run before the force-copy flag
 * has been set. The call returns false only when an IOException interrupts the copy.
 */
package com.tencent.offlinemap.config;

import android.content.Context;

import com.tencent.offlinemap.common.util.OfflineMapUtil;
import com.tencent.offlinemap.core.download.util.FileUtil;
import com.tencent.tencentmap.io.QStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图配置管理器
 */
public class OfflineConfigManager {

    /**
     * Created lazily on the first getInstance call and shared after that.
     */
    private static OfflineConfigManager instance = null;

    public static OfflineConfigManager getInstance() {
        if (instance == null) {
            instance = new OfflineConfigManager();
        }
        return instance;
    }

    private OfflineConfigManager() {}

    /**
     * The directory is created first because the FileOutputStream in copyAsset cannot create
     * missing parent folders.
     */
    public boolean updateOfflineConfig(Context context) {
        File confDir = QStorageManager.getInstance(context).getConfigDir();
        if (!confDir.exists()) {
            confDir.mkdirs();
        }
        ConfigCopier cp = new ConfigCopier();
        // Only this one item is registered, so findItem returns null for every other asset name
        // and those assets are skipped. The URL doubles as the SettingsStore key for the file's
        // version.
        cp.addItem(new ConfigItem("sdk_offline_city_ver.json", OfflineMapUtil.getCityVerUrl(),
                confDir));

        return cp.copyConfigs(context);
    }

    /**
     * 配置文件拷贝器
     */
    private class ConfigCopier {
        private List<ConfigItem> items;

        private ConfigCopier() {
            items = new ArrayList<ConfigItem>();
        }

        private void addItem(ConfigItem item) {
            items.add(item);
        }

        private boolean copyConfigs(Context context) {
            boolean succeed = true;
            try {
                // 第一次安装进行强制拷贝，以后更新每个文件取版本号
                boolean forcecopied = SettingsStore.getInstance(context).getBoolean("v495forceCopied", false);

                // Each asset name must look like "<fileName>__<version>", for example
                // "sdk_offline_city_ver.json__3", which gives file name
                // "sdk_offline_city_ver.json" and version 3. Any other shape makes the split or
                // parseInt throw an unchecked exception that is not caught here.
                String[] names = context.getAssets().list("config");

                for (String name : names) {
                    String[] items = name.split("__");
                    String fileName = items[0];
                    int version = Integer.parseInt(items[1]);
                    OfflineConfigManager.ConfigItem item = findItem(fileName);
                    // With stored version 2 and asset version 3, the file is copied. With both at
                    // 3, it is skipped once the force flag is set. Before that flag is set, every
                    // matched asset is copied.
                    if (item != null && (version > SettingsStore.getInstance(context).getVersion(item.url) || !forcecopied)) {
                        if (copyAsset(name, new File(item.dir, fileName), context)) {
                            // The version is recorded only after a successful copy, so a failed
                            // copy is tried again on the next call.
                            SettingsStore.getInstance(context).putInt2(item.url, version);
                        }
                    }
                }

                // This is reached only when the loop finishes without an IOException. After an I/O
                // failure the flag stays false, and the next run forces the copy again.
                if (!forcecopied) {
                    SettingsStore.getInstance(context).putBoolean2("v495forceCopied", true);
                }

            } catch (IOException e) {
                e.printStackTrace();
                succeed = false;
            }
            return succeed;
        }

        /**
         * Overwrites the target file with the asset stored under "config/". The result comes from
         * FileUtil.copyStream.
         */
        private boolean copyAsset(String fileName, File file, Context context) throws IOException {
            boolean succeed = false;
            if (context == null)
                return false;

            InputStream in = context.getAssets().open("config/" + fileName);
            FileOutputStream out = new FileOutputStream(file);
            succeed = FileUtil.copyStream(in, out);
            in.close();
            out.close();
            return succeed;
        }

        /**
         * Linear search on the exact file name; the first match wins.
         */
        private OfflineConfigManager.ConfigItem findItem(String fileName) {
            for (OfflineConfigManager.ConfigItem item : items) {
                if (item.name.equals(fileName)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Holds the file name, which is both the asset prefix and the target name, plus the version
     * key and the destination directory.
     */
    private class ConfigItem {
        private String name;
        private String url;
        private File dir;

        private ConfigItem(String name, String url, File dir) {
            this.name = name;
            this.url = url;
            this.dir = dir;
        }
    }
}
