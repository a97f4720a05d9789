/*
 * Builds the list of downloadable offline city map entries. loadDownloadList loads the city tree
 * and applies the server version config read from the config file, which also sets the host and
 * base path used later for URLs. It then scans the map directory to mark cities whose .dat or .zip
 * files are already present, and flattens the tree into OfflineData records. For each city the
 * download target is a full zip, a full patch archive or an incremental patch, chosen by comparing
 * local version fields with server version fields. Local versions come from a few header bytes of
 * .dat, .patch and _rtt.dat files. The Context is kept in a static field, so the static path
 * helpers work only after a constructor has run.
 */
package com.tencent.offlinemap.download.city;

import android.content.Context;

import com.tencent.map.lib.util.StringUtil;
import com.tencent.offlinemap.config.json.CityVerParser;
import com.tencent.offlinemap.config.json.CityVerParser.CityVerInfo;
import com.tencent.offlinemap.config.json.CityVerParser.PatchInfo;
import com.tencent.offlinemap.config.json.CityVerParser.UpdateItem;
import com.tencent.offlinemap.config.json.CityVerParser.PatchItem;
import com.tencent.offlinemap.config.model.CityNode;
import com.tencent.offlinemap.config.model.ConfigFileReader;
import com.tencent.offlinemap.download.task.OfflineCityLoader;
import com.tencent.offlinemap.download.task.OfflineData;
import com.tencent.tencentmap.io.QStorageManager;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.net.NetUtil;
import com.tencent.tencentmap.offlinemap.OfflineMapHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取城市地图列表
 */
public class CityMapLoader extends AbstractMapLoader {

    /**
     * Static so that static helpers such as getMapDir and deleteCityFiles can reach storage; each
     * new instance overwrites it for every caller.
     */
    private static Context context;
    /**
     * Used only to clear the map cache when stale data files are found during a scan on WiFi.
     */
    private TencentMap map;

    /**
     * City tree of top-level nodes with children, reloaded on each loadDownloadList call; the
     * config, scan and build steps change its nodes in place.
     */
    private ArrayList<CityNode> cityList;

    public CityMapLoader(Context context) {
        CityMapLoader.context = context;
    }

    public void setMap(TencentMap map) {
        this.map = map;
    }

    /**
     * Returns null when loading the city list or attaching area codes throws, and also when
     * loadCityList yields null. Config failures and an unavailable map directory become
     * LoadException. The steps must run in this order: applyServerConfig sets node versions and
     * the URL host before scanDownloadDir compares against them and before buildDownloadItems
     * builds URLs.
     */
    public List<OfflineData> loadDownloadList() throws LoadException {
        // 获取城市列表
        List<OfflineData> list = null;
        try {
            cityList = OfflineCityLoader.loadCityList(context);
            OfflineCityLoader.attachAreaCodes(context, cityList);
        } catch (Exception e) {
            // Load errors are swallowed here, so callers get null instead of an exception.
            return list;
        }
        if (cityList != null) {
            byte[] data = null;
            CityVerInfo info = null;
            try {
                // When no config bytes are returned, info stays null, server versions are not
                // applied, and host and basePath keep their earlier values, which are null on a
                // fresh instance.
                data = ConfigFileReader.getInstance(context).readBytes();
                if (data != null) {
                    info = CityVerParser.parse(data);
                    // 应用服务器可下载的城市配置
                    applyServerConfig(context, info, cityList);
                }
            } catch (Exception e) {
                // Wraps any exception from parsing or from applying the config, including one
                // thrown inside applyServerConfig.
                throw new LoadException("city config is invalid", e);
            }

            // 从文件中查看已经下载的城市
            scanDownloadDir(cityList, info);

            File download;
            try {
                // The scan above makes the same call and returns silently if it fails; here the
                // same failure is reported to the caller.
                download = getMapDir();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new LoadException("sd card state is invalid", e);
            }

            // 转换为下载地图数据结构
            list = buildDownloadItems(cityList, info, download);
        }
        return list;
    }

    /**
     * True only when <key>.dat exists in the map directory and the byte at offset 3 is 'M'; a
     * missing directory or file gives false.
     */
    private static boolean hasCompleteFile(CityNode node) {
        boolean has = false;
        File directory = null;
        try {
            directory = getMapDir();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return has;
        }
        File file = new File(directory, node.key + ".dat");
        if (file.exists()) {
            FileHeader header = readHeaderFlag(file);
            if (header != null) {
                has = header.flagged;
            }
        }
        return has;
    }

    /**
     * Flattens the two-level tree in display order, with each top-level node followed directly by
     * its children. It sets depth to 1 or 2 and links each child to its parent on the way, so the
     * records built here carry those fields.
     */
    private List<OfflineData> buildDownloadItems(ArrayList<CityNode> cityNodeList, CityVerInfo info, File directoryFile) {
        String directory = directoryFile.getAbsolutePath();
        List<OfflineData> list = new ArrayList<OfflineData>();
        for (CityNode parent : cityNodeList) {
            parent.depth = 1;
            list.add(createTaskInfo(parent, directory, info));
            if (parent.hasChildren()) {
                for (CityNode node : parent.getChildren()) {
                    node.parent = parent;
                    node.depth = 2;
                    list.add(createTaskInfo(node, directory, info));
                }
            }
        }
        return list;
    }

    /**
     * Copies node fields into a new record. fillTaskInfo then overwrites targetSize and chooses
     * targetFileName, so downloadUrl can only be built after that call. Example: key "beijing12"
     * gives pinyin "beijing12" and cityCode "beijing".
     */
    private OfflineData createTaskInfo(CityNode node, String directory, CityVerInfo info) {
        OfflineData offlineData = new OfflineData();
        offlineData.id = node.code;
        offlineData.type = 1;
        offlineData.content = node;

        offlineData.name = getDisplayName(node);
        offlineData.curSize = node.downloadedSize;
        offlineData.targetSize = node.totalSize;
        // level holds the local header version, width the server version, height the server patch
        // version and count the highest local patch revision.
        offlineData.curVersion = node.level;
        offlineData.targetVersion = node.width;
        offlineData.stage = node.height;
        offlineData.pinyin = node.key;
        offlineData.area = node.desc;
        offlineData.cityCode = stripDigits(offlineData.pinyin);
        offlineData.shortPinyin = node.dirPath;
        offlineData.targetFileDir = directory; // 下载文件存放目录
        offlineData.downloadProgress = node.count;
        offlineData.releaseDate = node.path;
        offlineData.description = node.title;
        offlineData.setStatus(getPriority(node));
        fillTaskInfo(offlineData, node, info);
        // selected was set during the scan when the local data is behind the server, or when a
        // partial zip was found for a city in state 1.
        offlineData.setNewVersion(node.selected);
        // Re-applies downloadedSize, which the scan set to the on-disk zip length or to totalSize
        // for a complete .dat.
        offlineData.curSize = node.downloadedSize;
        // Uses host and basePath from applyServerConfig; the file name is the chosen target,
        // whether full zip, full patch or incremental patch.
        offlineData.downloadUrl = buildUrl(offlineData.targetFileName);
        offlineData.assDownloadUrls = buildBackupUrls(offlineData.targetFileName);
        return offlineData;
    }

    /**
     * Full package name is the key plus the server version; for example, key "beijing" with width
     * 3 gives "beijing3.zip".
     */
    private String getZipFileName(CityNode node) {
        return node.key + node.width + ".zip";
    }

    private long getFileSize(CityNode node) {
        return node.totalSize;
    }

    /**
     * After applyServerConfig, node.pinyin holds the server md5, so this returns the full zip's
     * checksum.
     */
    private String getFileTag(CityNode node) {
        return node.pinyin;
    }

    private String getPatchUrlPath(CityNode node, PatchInfo patch) {
        return patch == null ? "" : patch.releaseDate;
    }

    private String buildPatchFileName(CityNode node, PatchInfo patch) {
        // Example: key "beijing", width 3 and patch version 7 give "beijing3_7_all.zip"; without
        // patch info the name is empty.
        return patch == null ? "" : node.key + node.width + "_" + patch.version + "_all.zip";
    }

    private String getPatchTag(CityNode node, PatchInfo patch) {
        return patch == null ? "" : patch.md5;
    }

    private long getPatchSize(CityNode node, PatchInfo patch) {
        return patch == null ? 0 : patch.size;
    }

    /**
     * Holds the chosen download. url is only a file name, not a full address; fileName holds that
     * file's md5; patch is true only for an incremental patch.
     */
    static class DownloadTarget {
        String url;
        long size;
        String fileName;
        boolean patch;
    }

    /**
     * If the local version (level) differs from the server version (width), this picks the full
     * patch archive when height is nonzero, else the full zip. If the versions are equal and patch
     * info exists, it prefers an incremental patch from count to the latest patch version, then
     * the full patch archive if that version is nonzero, else the full zip. Example: level 3,
     * width 3, count 5, patch version 7 with a 5 to 7 entry gives "key3_5_7.zip" with patch set.
     * Never returns null.
     */
    private DownloadTarget resolvePatchSource(CityNode node, PatchInfo patch) {
        String patchFileName = buildPatchFileName(node, patch);
        long patchSize = getPatchSize(node, patch);
        String patchMd5 = getPatchTag(node, patch);

        String zipFileName = getZipFileName(node);
        long fileSize = getFileSize(node);
        String fileTag = getFileTag(node);

        DownloadTarget info = new DownloadTarget();
        if (node.level != node.width) {
            if (node.height != 0) {
                info.url = patchFileName;
                info.size = patchSize;
                info.fileName = patchMd5;
            } else {
                info.url = zipFileName;
                info.size = fileSize;
                info.fileName = fileTag;
            }
        } else if (patch != null) {
            // Needs an exact from/to entry; separate steps such as 5 to 6 and 6 to 7 are not
            // chained.
            if (node.count < patch.version && findPatchRange(patch, node.count, patch.version) != null) {
                // 增量包: 当前补丁版本到最新补丁版本
                PatchItem patchItem = findPatchRange(patch, node.count, patch.version);
                info.url = node.key + node.width + "_" + patchItem.from + "_" + patchItem.to + ".zip";
                info.size = patchItem.size;
                info.fileName = patchItem.md5;
                info.patch = true;
            } else if (patch.version != 0) {
                info.url = patchFileName;
                info.size = patchSize;
                info.fileName = patchMd5;
            } else {
                info.url = zipFileName;
                info.size = fileSize;
                info.fileName = fileTag;
            }
        } else {
            info.url = zipFileName;
            info.size = fileSize;
            info.fileName = fileTag;
        }
        return info;
    }

    /**
     * State 1 or 2 maps to 5, state 5 maps to 3, and every other state maps to 0.
     */
    private int getPriority(CityNode node) {
        int priority = 0;
        if (node.getState() == 1 || node.getState() == 2) {
            priority = 5;
        } else if (node.getState() == 5) {
            priority = 3;
        }
        return priority;
    }

    private String getDisplayName(CityNode node) {
        return node.key.equals("china") ? node.name : "" + node.name;
    }

    /**
     * Linear search for the entry whose from and to both match; returns null when the list is null
     * or has no match.
     */
    private PatchItem findPatchRange(PatchInfo patch, int oldVer, int curVer) {
        List<PatchItem> rangeList = patch.patches;
        if (rangeList != null) {
            for (PatchItem range : rangeList) {
                if (range.from == oldVer && range.to == curVer) {
                    return range;
                }
            }
        }
        return null;
    }

    /**
     * Returns the patch info of the first update item whose pinyin equals the key. Returns null
     * for an empty key, a missing config, no match, or a matching item without a patch.
     */
    private PatchInfo findCityVersion(CityVerInfo cityList, String _key) {
        if (StringUtil.isEmpty(_key) || cityList == null) {
            return null;
        }

        if (cityList.updateItems != null) {
            for (UpdateItem item : cityList.updateItems) {
                if (_key.equals(item.pinyin)) {
                    return item.patch;
                }
            }
        }
        return null;
    }

    /**
     * Removes every digit; for example, "beijing12" becomes "beijing". Null or empty input is
     * returned unchanged.
     */
    private String stripDigits(String cityKey) {
        if (!StringUtil.isEmpty(cityKey)) {
            char[] charArray = cityKey.toCharArray();
            StringBuffer cityCode = new StringBuffer();
            for (char c : charArray) {
                if (!Character.isDigit(c)) {
                    cityCode.append(c);
                }
            }
            cityKey = cityCode.toString();
        }
        return cityKey;
    }

    /**
     * A .dat file without the 'M' marker counts as stale when its header version is below the
     * server version, or equal to it with a revision below the server patch version. All other
     * .dat files go to handleDatFile, which ignores unmarked ones. .dat files are moved first so
     * that handleZipFile sees the state handleDatFile set; a city left in state 1 then gets
     * selected.
     */
    private void scanDownloadDir(ArrayList<CityNode> cityList, CityVerInfo info) {
        File directory = null;
        try {
            directory = getMapDir();
        } catch (FileNotFoundException e) {
            // Without a storage directory nothing is marked, and nodes keep the state they were
            // loaded with.
            return;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            moveDatFilesFirst(files);
            List<File> upDatDirecty = new ArrayList<File>();
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(".dat")) {
                    // Strips ".dat" to get the city key; for example, "beijing.dat" gives
                    // "beijing".
                    String key = fileName.substring(0, fileName.length() - 4);
                    FileHeader header = readHeaderFlag(file);
                    if (header != null) {
                        // Without config data or a matching item, minVersion and size are 0, so
                        // the stale check compares against 0.
                        VersionRange versionRange = readVersionRange(key, info);
                        if (!header.flagged
                                && (header.version < versionRange.minVersion || (header.version == versionRange.minVersion && header.revision < versionRange.size))) {
                            upDatDirecty.add(file);
                        } else {
                            handleDatFile(file, cityList, directory, header);
                        }
                    }
                } else if (fileName.endsWith(".zip")) {
                    handleZipFile(file, cityList, info);
                }
            }
            // Stale files are not deleted here; they only cause the map cache to be cleared, and
            // only over WiFi.
            if (upDatDirecty.size() > 0 && isWifiConnected()) {
                // 存在过期数据文件且处于 WiFi 时清理地图缓存
                OfflineMapHelper.clearMapCache(map);
            }
        }
    }

    private boolean isWifiConnected() {
        return NetUtil.isWifi(context);
    }

    /**
     * minVersion is the server data version and size the server patch version for one city; both
     * default to 0.
     */
    public static class VersionRange {
        public int minVersion;
        public int size;
    }

    /**
     * Stops at the first matching item; minVersion is set even when that item has no patch.
     */
    private VersionRange readVersionRange(String _key, CityVerInfo cityList) {
        VersionRange versionRange = new VersionRange();
        if (cityList == null || StringUtil.isEmpty(_key)) {
            return versionRange;
        }
        if (cityList.updateItems != null) {
            for (UpdateItem item : cityList.updateItems) {
                if (_key.equals(item.pinyin)) {
                    versionRange.minVersion = item.version;
                    if (item.patch != null) {
                        versionRange.size = item.patch.version;
                    }
                    break;
                }
            }
        }
        return versionRange;
    }

    /**
     * Swaps each .dat file down to index 0, so all .dat files end up ahead of the rest, in
     * reversed relative order. Example: [a.zip, b.dat, c.dat] becomes [c.dat, b.dat, a.zip]. Cost
     * is quadratic in the number of files.
     */
    private void moveDatFilesFirst(File[] files) {
        for (int idx = 0; idx < files.length; idx++) {
            File file = files[idx];
            if (file.getName().endsWith(".dat")) {
                for (int i = idx; i > 0; i--) {
                    File temp = files[i];
                    files[i] = files[i - 1];
                    files[i - 1] = temp;
                }
            }
        }
    }

    /**
     * A zip equal to a city's current download target, on a city with a nonzero server version, is
     * kept as a partial download. Its length becomes downloadedSize and the state becomes 5, with
     * selected set first if the city was in state 1. Any other zip is deleted from disk.
     */
    private void handleZipFile(File file, ArrayList<CityNode> cityList, CityVerInfo info) {
        String fileName = file.getName();
        if (!fileName.endsWith(".zip")) {
            return;
        }
        CityNode node = findCityByPatchName(fileName, cityList, info);
        if (node != null && node.width != 0) {
            node.downloadedSize = file.length();
            if (node.getState() == 1) {
                node.selected = true;
            }
            node.setState(5);
        } else {
            file.delete();
        }
    }

    /**
     * Only marked .dat files reach the update branch, and the header passed in was already read by
     * the scan. A city with a complete file gets state 1, its local header version, and the
     * highest revision among the .dat, .patch and _rtt.dat headers. It is selected when it is
     * behind the server: for example, level 3, width 3, count 5, height 7 selects it, and so does
     * level 3 with width 4.
     */
    private void handleDatFile(File file, ArrayList<CityNode> cityList, File directory, FileHeader header) {
        String fileName = file.getName();
        if (!fileName.endsWith(".dat") || !header.flagged) {
            return;
        }

        String pinyin = fileName.substring(0, fileName.length() - 4);
        CityNode node = findCityByName(pinyin, cityList);
        if (node != null) {
            boolean needsUpdate = needsUpdate(node);
            if (needsUpdate) {
                // A missing .patch or _rtt.dat file yields null, which maxVersion skips.
                FileHeader new_rtt_header = readHeaderVersion(new File(file.getParent(), pinyin + ".patch"));
                FileHeader patch_version_header = readVersionFile((new File(directory, node.key + "_rtt" + ".dat")));
                int count = maxVersion(header, new_rtt_header, patch_version_header);
                // 是否可升级
                node.setState(1);

                node.level = header.version;
                node.count = count;
                // A complete file counts as fully downloaded, so progress equals the server size.
                node.downloadedSize = node.totalSize;
                if (node.level < node.width || (node.level == node.width && node.count < node.height)) {
                    node.selected = true;
                }
                node.visible = true;
            } else {
                // 不更新 删除已下载文件
                discard(node);
            }
        }
    }

    /**
     * Removes the city's .dat and .patch files; the node's fields stay as they are.
     */
    private void discard(CityNode node) {
        deleteCityFiles(node);
    }

    /**
     * Deletes <key>.dat and <key>.patch in the map directory. Missing files and an unavailable
     * directory are ignored, and files such as <key>_rtt.dat or zips are left in place.
     */
    public static void deleteCityFiles(CityNode node) {
        File directory;
        try {
            directory = getMapDir();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        String dat_name = node.key + ".dat";
        File datPath = new File(directory, dat_name);
        if (datPath.exists()) {
            datPath.delete();
        }
        // patch delete
        String patch_file = node.key + ".patch";
        File patchPath = new File(directory, patch_file);
        if (patchPath.exists()) {
            patchPath.delete();
        }
    }

    /**
     * Starts from the first header's revision, or 0 when it is null, and keeps the largest
     * revision among the non-null headers. Example: revisions 5, 7 and 6 give 7.
     */
    private int maxVersion(FileHeader currVer, FileHeader patchVer, FileHeader rttVer) {
        int patch1 = 0;
        if (currVer != null) {
            patch1 = currVer.revision;
        }
        if (patchVer != null) {
            if (patchVer.revision > patch1) {
                patch1 = patchVer.revision;
            }
        }
        if (rttVer != null) {
            if (rttVer.revision > patch1) {
                patch1 = rttVer.revision;
            }
        }
        return patch1;
    }

    /**
     * The result depends only on hasCompleteFile; the key check below does not change it.
     */
    private boolean needsUpdate(CityNode node) {
        boolean isEffective = true;
        if (!hasCompleteFile(node)) {
            isEffective = false;
        } else if (!"china".equals(node.key) && isSpecialCity(node.key)) {
        }
        return isEffective;
    }

    public static boolean isSpecialCity(String key) {
        return "taiwan".equals(key) || "zhongguo".equals(key);
    }

    /**
     * Searches top-level nodes and one level of children and returns the first key match; deeper
     * levels are not searched.
     */
    private CityNode findCityByName(String _key, ArrayList<CityNode> cityList) {
        for (CityNode parent : cityList) {
            if (parent.key.equals(_key)) {
                return parent;
            } else if (parent.hasChildren()) {
                for (CityNode child : parent.getChildren()) {
                    if (child.key.equals(_key)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recomputes the download target of every node in the tree and returns the first node whose
     * target name equals the file name. This costs one config lookup per node for each zip
     * scanned.
     */
    private CityNode findCityByPatchName(String fileName, ArrayList<CityNode> cityList, CityVerInfo info) {
        for (CityNode parent : cityList) {
            PatchInfo patch = findCityVersion(info, parent.key);
            DownloadTarget patchInfo = resolvePatchSource(parent, patch);
            if (patchInfo != null) {
                if (fileName.equals(patchInfo.url)) {
                    return parent;
                }
            }
            if (parent.hasChildren()) {
                for (CityNode node : parent.getChildren()) {
                    patch = findCityVersion(info, node.key);
                    patchInfo = resolvePatchSource(node, patch);
                    if (patchInfo != null) {
                        if (fileName.equals(patchInfo.url)) {
                            return node;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Set by applyServerConfig and read by buildUrl and buildBackupUrls; they stay null until a
     * config has been applied.
     */
    private String basePath;
    private String host;
    private String backupHost;

    /**
     * Copies server version, release date, size, description and md5 onto each matching node;
     * items with unknown keys are skipped. A node whose item has no patch keeps its previous
     * height. Throws if info or its updateItems is null, which loadDownloadList reports as an
     * invalid config.
     */
    public void applyServerConfig(Context context, CityVerInfo info, ArrayList<CityNode> cityList) {
        // Always false here, so the host always comes from the config and the system property
        // branch is never taken.
        Boolean local = false;
        host = local ? System.getProperty("offlinemap.local.host", "127.0.0.1/") : info.domain;
        backupHost = local ? host : info.backupDomain;

        basePath = info.dir;
        for (UpdateItem item : info.updateItems) {
            CityNode node = findCityByKey(item.pinyin, cityList);
            if (node != null) {
                node.width = item.version;
                node.path = item.releaseDate;
                node.totalSize = item.size;
                node.title = item.desc;
                node.pinyin = item.md5;
                if (item.patch != null) {
                    node.height = item.patch.version;
                }
            }
        }
    }

    /**
     * Unlike findCityByName, this iterates getChildren for every top-level node without checking
     * hasChildren first.
     */
    private CityNode findCityByKey(String key, ArrayList<CityNode> cityList) {
        for (CityNode parent : cityList) {
            if (parent.key.equals(key)) {
                return parent;
            } else {
                for (CityNode child : parent.getChildren()) {
                    if (child.key.equals(key)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Records the full patch and full zip names, sizes and checksums side by side, then stores the
     * target chosen by resolvePatchSource in targetFileName, targetSize and md5. state is 2 for an
     * incremental patch and 1 otherwise.
     */
    private void fillTaskInfo(OfflineData task, CityNode node, CityVerInfo info) {
        PatchInfo newSource = findCityVersion(info, node.key);
        task.newFileName = buildPatchFileName(node, newSource);
        task.newTargetSize = getPatchSize(node, newSource);
        task.newMd5 = getPatchTag(node, newSource);

        task.curFileName = getZipFileName(node);
        task.curTargetSize = getFileSize(node);
        task.curMd5 = getFileTag(node);

        if (newSource != null) {
            // Without server patch info, releaseDate keeps the node path copied earlier.
            task.releaseDate = getPatchUrlPath(node, newSource);
        }

        DownloadTarget info2 = resolvePatchSource(node, newSource);
        task.targetFileName = info2.url;
        task.targetSize = info2.size;
        task.md5 = info2.fileName;

        task.state = info2.patch ? 2 : 1;
    }

    /**
     * Adds no separator between host and basePath, so one of them must supply the slash.
     */
    public String buildUrl(String fileName) {
        return "http://" + host + basePath + "/" + fileName;
    }

    /**
     * Returns at most one backup URL, and an empty list when no backup host is configured.
     */
    public List<String> buildBackupUrls(String fileName) {
        List<String> urls = new ArrayList<String>();
        if (!StringUtil.isEmpty(backupHost)) {
            urls.add("http://" + backupHost + basePath + "/" + fileName);
        }
        return urls;
    }

    /**
     * Returns null only for a null or missing file. Reads the bytes at offsets 4 and 5 as version
     * and revision; read gives -1 past the end, so a short file yields -1 values. On an I/O error
     * the header is still returned with whatever was read.
     */
    public static FileHeader readHeaderVersion(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        FileHeader header = new FileHeader();
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            is.skip(4);
            header.version = is.read();
            header.revision = is.read();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        return header;
    }

    /**
     * Same offsets as readHeaderVersion, plus the byte at offset 3: the file is flagged when that
     * byte is 'M'. Returns a non-null header for any existing file, even if reading failed.
     */
    public static FileHeader readHeaderFlag(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        FileHeader header = new FileHeader();
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            is.skip(3);
            int flag = is.read();
            header.version = is.read();
            header.revision = is.read();
            if (flag == 'M') {
                header.flagged = true;
            } else {
                header.flagged = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        return header;
    }

    /**
     * Discards the byte at offset 3 and reads version and revision from offsets 4 and 5, so
     * flagged is always false.
     */
    public static FileHeader readVersionFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        FileHeader header = new FileHeader();
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            is.skip(3);
            is.read();
            header.version = is.read();
            header.revision = is.read();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        return header;
    }

    /**
     * Close errors are ignored so that the finally block never changes the reader's result.
     */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * version and revision each hold one unsigned byte (0 to 255), or -1 when the file ended
     * first.
     */
    public static class FileHeader {
        public int version;
        public int revision;
        public boolean flagged;
    }

    /**
     * Needs a constructor to have set the static context first.
     */
    public static File getCityVersionFile() {
        return new File(QStorageManager.getInstance(context).getConfigDir(), "sdk_offline_city_ver.json");
    }

    /**
     * Builds the path string only; the directory is not created.
     */
    public String getCityDataDir() throws FileNotFoundException {
        return QStorageManager.getInstance(context).getDataDir().getAbsolutePath() + File.separator + "download/citydata";
    }

    /**
     * Creates the directory with any missing parents when it is absent, and returns it in either
     * case.
     */
    public static File getMapDir() throws FileNotFoundException {
        File directory = new File(QStorageManager.getInstance(context).getMapPath());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

}
