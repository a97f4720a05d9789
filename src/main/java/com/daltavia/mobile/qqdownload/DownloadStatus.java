package com.daltavia.mobile.qqdownload;

/**
 * State of a download task; the KILLED_* states are what a task had when the process died.
 */
public enum DownloadStatus {
    PENDING,
    DOWNLOADING,
    VALIDATING,
    FINISHED,
    STOPPED,
    AUTO_STOPPED,
    ERROR_STOPPED,
    KILLED_STOPPED,
    KILLED_PENDING;

    public final boolean isStopped() {
        return this == STOPPED || this == AUTO_STOPPED || this == ERROR_STOPPED
                || this == KILLED_STOPPED || this == KILLED_PENDING;
    }
}
