package com.melrelor.checkupdate;

/**
 * Where the new APK is downloaded to; set by UpdateChecker.setContext.
 */
public final class UpdateConfig {
    public static String tempApkPath;
}
