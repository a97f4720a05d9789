package com.melrelor.checkupdate;

/**
 * Where the new APK is downloaded to; set by UpdateChecker.setContext, then for each offered version.
 */
public final class UpdateConfig {
    public static String tempApkPath;
}
