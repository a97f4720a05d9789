package com.melrelor.checkupdate;

import java.io.Serializable;

/**
 * What the update server says about the newest version (see UpdateInfoParser).
 */
public class UpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean canUpdate;
    private String newVersionName;
    private String versionDescribtion;
    private boolean mustUpdate;
    private String md5;
    private String apkUrl;
    private String versionCode;
    private int fileSize;

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public String getNewVersionName() {
        return newVersionName;
    }

    public void setNewVersionName(String newVersionName) {
        this.newVersionName = newVersionName;
    }

    public String getVersionDescribtion() {
        return versionDescribtion;
    }

    public void setVersionDescribtion(String versionDescribtion) {
        this.versionDescribtion = versionDescribtion;
    }

    public boolean isMustUpdate() {
        return mustUpdate;
    }

    public void setMustUpdate(boolean mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public int getFileSize() {
        return fileSize;
    }

    @Override
    public String toString() {
        return "UpdateInfo{canUpdate=" + canUpdate + ", version=" + newVersionName + ", versionCode=" + versionCode
                + ", mustUpdate=" + mustUpdate + ", md5=" + md5 + ", url=" + apkUrl + "}";
    }
}
