/*
 * Download task for APK files, with its file type fixed to MAGIC_BOX_APK.
 */
package com.daltavia.mobile.qqdownload;

public final class ApkFile extends PackageFile {

    public ApkFile() {
        super();
        this.fileType = FileType.MAGIC_BOX_APK;
    }
}
