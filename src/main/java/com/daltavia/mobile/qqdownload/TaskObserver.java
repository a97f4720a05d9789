package com.daltavia.mobile.qqdownload;

/**
 * Observer slot of QQDownloadManager.settings; nothing observes tasks through it yet.
 */
public interface TaskObserver {
}
