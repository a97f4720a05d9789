/*
 * Lists the download file kinds, each with a numeric value, a cap on concurrent downloads, an
 * auto-install flag and the DownloadTask subclass that handles it. The shorter constructors fill
 * in defaults: a missing maxDownloadCount becomes Integer.MAX_VALUE, which needLimitDownload
 * treats as unlimited, and a missing autoInstall becomes false. fromValue maps numbers back to
 * constants.
 */
package com.daltavia.mobile.qqdownload;

/**
 * 文件类型枚举值
 * 
 */
public enum FileType {
    /** ROM包 */
    ROM(1, 1, RomDownloadTask.class),
    /** 应用宝下载器 */
    YYBAPK(2, 2, true, YybApkDownloadTask.class),
    /** 字体文件 */
    FONT(3, 1, false, FontFile.class),
    /** 字体管理器APK */
    FONT_MANAGER(4, true, ApkFile.class),
    /** 自更新apk */
    SELF_APK(5, false, ApkFile.class),
    /** 百宝箱 */
    MAGIC_BOX_APK(6, true, ApkFile.class),
    /** 装机必备 */
    ZJBB(7, DownloadTask.class),
    /** 主题申请权限压缩包 */
    THEME(8, DownloadTask.class),
    /** 主题APK */
    THEME_DESKTOP(9, true, ApkFile.class),
    /** 壁纸接口申请权限压缩包 */
    WALLPAPER(10, DownloadTask.class),
    /** 壁纸APK */
    WALLPAPER_APK(11, true, ApkFile.class),
    /** 广告APK文件 */
    AD_APK(12, true, ApkFile.class),
    /** 智推应用文件 */
    SMART_RECOMMEND_APK(13, 2, false, DownloadTask.class);

    /**
     * ROM包最大下载任务数
     */
    private static final int MAX_ROM_TASK_NUM = 1;

    /**
     * 字体最大下载任务数
     */
    private static final int MAX_FONT_TASK_NUM = 1;

    /**
     * APK包最大下载任务数
     */
    private static final int MAX_APK_TASK_NUM = 2;

    private int mValue;
    private int mMaxDownloadCount;
    private boolean mAutoInstall = false;
    private Class<? extends DownloadTask> mDownloadFileCls;

    /**
     * All other constructors delegate here. For example, YYBAPK(2, 2, true, ...) gets value 2, at
     * most 2 concurrent downloads and auto-install.
     */
    private FileType(int value, int maxDownloadCount, boolean autoInstall,
            Class<? extends DownloadTask> downloadFileCls) {
        mValue = value;
        mMaxDownloadCount = maxDownloadCount;
        mAutoInstall = autoInstall;
        mDownloadFileCls = downloadFileCls;
    }

    private FileType(int value, int maxDownloadCount, Class<? extends DownloadTask> downloadFileCls) {
        this(value, maxDownloadCount, false, downloadFileCls);
    }

    private FileType(int value, boolean autoInstall, Class<? extends DownloadTask> downloadFileCls) {
        // Integer.MAX_VALUE marks no limit, so FONT_MANAGER(4, true, ApkFile.class) reports
        // needLimitDownload() as false.
        this(value, Integer.MAX_VALUE, autoInstall, downloadFileCls);
    }

    private FileType(int value, Class<? extends DownloadTask> downloadFileCls) {
        this(value, Integer.MAX_VALUE, false, downloadFileCls);
    }

    /**
     * 当前文件下载成功后是否需要自动安装包
     */
    public final boolean needAutoInstall() {
        return mAutoInstall;
    }

    /**
     * 返回文件类型值
     */
    public final int getValue() {
        return mValue;
    }

    /**
     * 是否需要限制同时下载数据
     */
    public final boolean needLimitDownload() {
        // True only for ROM, YYBAPK, FONT and SMART_RECOMMEND_APK, the constants given an explicit
        // count.
        return mMaxDownloadCount != Integer.MAX_VALUE;
    }

    /**
     * 获取最大下载数
     */
    public final int getMaxDownloadCount() {
        return mMaxDownloadCount;
    }
    
    public final Class<? extends DownloadTask> getDownloadFileClass(){
        return mDownloadFileCls;
    }

    /**
     * 通过值获取枚举
     */
    public static FileType fromValue(int value) {
        // Each case must match a constant's value argument. A value with no case, such as 0 or 14,
        // returns null, so callers must check for null.
        switch (value) {
        case 1:
            return ROM;
        case 2:
            return YYBAPK;
        case 3:
            return FONT;
        case 4:
            return FONT_MANAGER;
        case 5:
            return SELF_APK;
        case 6:
            return MAGIC_BOX_APK;
        case 7:
            return ZJBB;
        case 8:
            return THEME;
        case 9:
            return THEME_DESKTOP;
        case 10:
            return WALLPAPER;
        case 11:
            return WALLPAPER_APK;
        case 12:
            return AD_APK;
        case 13:
            return SMART_RECOMMEND_APK;
        default:
            return null;
        }
    }
}
