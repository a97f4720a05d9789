/*
 * Download task keyed by a package name. Setting the package name recomputes the task id, and
 * setting a URL generates a name when none was given.
 */
package com.daltavia.mobile.qqdownload;

import android.text.TextUtils;

public class PackageFile extends
        DownloadTask {

    public static final String TAG = PackageFile.class.getSimpleName();
    public static String DEFAULT_PACKAGE_NAME = "com.daltavia.mobile.fakepkg";

    protected String packageName;

    @Override
    public final void setUrl(String url) {
        // The generated name is the default prefix plus the URL's hash, which can be negative,
        // e.g. "...fakepkg.-1234". A later setPackageName replaces both the name and the task id,
        // and a null URL throws here when no name is set.
        this.url = url;
        if (TextUtils.isEmpty(packageName)) {
            setPackageName(DEFAULT_PACKAGE_NAME + "." + url.hashCode());
        }
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
        this.taskId = DownloadTask.computeTaskId(packageName);
    }

    public final String getPackageName() {
        return this.packageName;
    }

    /**
     * 下载文件信息
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // @formatter:off
        sb.append("packageName").append(this.packageName).append(";");

        return super.toString() + sb.toString();
    }
}
