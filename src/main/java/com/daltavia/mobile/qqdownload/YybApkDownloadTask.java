package com.daltavia.mobile.qqdownload;

/**
 * App-store APK download, keyed by package name.
 */
public class YybApkDownloadTask extends PackageFile {
    public YybApkDownloadTask() {
        this.fileType = FileType.YYBAPK;
    }
}
