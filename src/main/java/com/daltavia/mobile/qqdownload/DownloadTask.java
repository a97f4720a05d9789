package com.daltavia.mobile.qqdownload;

/**
 * One download: where it comes from (url), where it goes (filePath, the full file path), and its
 * state. The task id is derived from the URL, or from the package name for PackageFile.
 */
public class DownloadTask {
    public FileType fileType;
    public String url;
    public int taskId;
    public String filePath;
    public String fileName;
    public String md5;
    public long totalSize;
    public DownloadStatus status = DownloadStatus.STOPPED;
    /** In 1/10000 of the file. */
    public int progress;
    public int resultCode;
    public DownloadStatusListener listener;
    public long downloadedBytes;
    public DownloaderType downloaderType = DownloaderType.DALTAVIA;
    public int retryCount;
    public long offset;
    public long lastTime;
    public long lastUpdateTime;
    public long startTime;
    public boolean useTempFile;

    public DownloadTask() {
    }

    public static int computeTaskId(String key) {
        return key == null ? 0 : key.hashCode() & Integer.MAX_VALUE;
    }

    public void setUrl(String url) {
        this.url = url;
        this.taskId = computeTaskId(url);
    }

    public final String getUrl() {
        return url;
    }

    public final int getTaskId() {
        return taskId;
    }

    public final String getTempPath() {
        return filePath + ".tmp";
    }

    @Override
    public String toString() {
        return "taskId:" + taskId + ";type:" + fileType + ";status:" + status + ";url:" + url + ";path:" + filePath + ";";
    }
}
