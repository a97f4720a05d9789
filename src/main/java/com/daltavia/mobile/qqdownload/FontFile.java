/*
 * Download task whose constructor fixes its file type to FONT.
 */
package com.daltavia.mobile.qqdownload;

public final class FontFile<T> extends DownloadTask {

    public FontFile() {
        super();
        this.fileType = FileType.FONT;
    }
}
