package com.daltavia.mobile.qqdownload;

/**
 * ROM package download; parentTaskId links it to the task it belongs to.
 */
public class RomDownloadTask extends DownloadTask {
    public int parentTaskId;

    public RomDownloadTask() {
        this.fileType = FileType.ROM;
    }
}
