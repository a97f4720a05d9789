package com.daltavia.mobile.qqdownload;

/**
 * Task callbacks. onSizeKnown carries the result code when a task ends: 0 done, 1 paused,
 * 11 no space, 10002 not created, anything else a failure.
 */
public interface DownloadStatusListener {
    void onStatusChanged(int taskId, DownloadStatus status);

    void onSizeKnown(int taskId, long result);

    void onProgress(int taskId, int progress, int speed);

    default void onFinished(int taskId, String fileName) {
    }

    default void onError(int taskId, int errorCode, String errorInfo) {
    }

    default void onFileName(int taskId, String fileName) {
    }

    default void onStorageErrorInfo(int taskId, int errorCode, String errorInfo) {
    }
}
