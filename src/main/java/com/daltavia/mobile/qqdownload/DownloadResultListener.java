package com.daltavia.mobile.qqdownload;

import com.tencent.xuanfeng.libInterface.c_2;

/**
 * What the engines report to: their progress, end status and error info become the task
 * callbacks of DownloadStatusListener.
 */
public interface DownloadResultListener extends c_2, DownloadStatusListener {
    void notifyResult(int taskId, long fileSize);

    default void onTaskProgress(int taskId, int progress, long speed) {
        onProgress(taskId, progress, (int) speed);
    }

    default void onTaskStatus(int taskId, long result) {
        onSizeKnown(taskId, result);
    }

    default void onTaskErrorInfo(int taskId, int errorCode, String errorInfo) {
        onError(taskId, errorCode, errorInfo);
    }

    @Override
    default void a(int taskId, int progress, int speed) {
        onTaskProgress(taskId, progress, speed);
    }

    @Override
    default void a(int taskId, int status) {
        onTaskStatus(taskId, status);
    }
}
