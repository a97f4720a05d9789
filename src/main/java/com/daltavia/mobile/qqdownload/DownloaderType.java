package com.daltavia.mobile.qqdownload;

/**
 * Which engine runs a task: the QQ downloader engine, or the app's own HTTP downloader.
 */
public enum DownloaderType {
    QQDOWNLOADER,
    DALTAVIA
}
