/*
 * Holds the mutable state of one offline download task: identity, file names, sizes and checksums
 * for the current and new versions, download URLs, progress, and an arbitrary content object. Most
 * fields are public and written directly by the managers. Only newVersion and status go through
 * setters that lock on OfflineTaskManager.lock, and their getters read without that lock. Two
 * instances are equal when both names are non-null and equal, whatever their other fields hold.
 */
package com.tencent.offlinemap.download.task;

import java.io.Serializable;
import java.util.List;

/**
 * 离线数据 具体城市数据存于content字段
 * 
 */
public class OfflineData implements Serializable {
	public int id; // ID
	public String name;
	public String pinyin;
	public String area;
	public String shortPinyin;
	public String targetFileDir;// 缓存文件目录
	public String targetFileName; // 目标文件名
	public String newFileName;// 新版本文件名
	public String curFileName;// 当前版本文件名
	public int state; // 任务状态

	public int type;

	public int stage;
	public String downloadUrl; // 下载链接
	public List<String> assDownloadUrls; // 备选地址

	public int targetVersion;// 目标版本
	public String releaseDate;// 最新版本发布时间

	public int curVersion;// 当前版本
	public long targetSize;// 目标文件大小
	public long newTargetSize;
	public long curTargetSize; // 当前文件大小
	public long curSize;// 当前版本文件大小
	public int downloadProgress = 0;// 下载进度

	// 表示本地文件是否为新版本
	private boolean newVersion;

	public String description;
	public String md5;// md5检验码
	public String newMd5;// 新包的检验码
	public String curMd5;// 旧包的检验码

	public boolean selected = false;

	// 公共
	public long time; // 创建时间
	/**
	 * OfflineMapManager stores a CityNode here and toggles its visible flag on install and
	 * removal.
	 */
	public Object content;

	public String cityCode;

	public String errorMsg;

	private int status;

	/**
	 * The identity check comes first, so an instance with a null name still equals itself.
	 * Otherwise a null name on either side makes the two unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OfflineData) {
			if (obj == this) {
				return true;
			}
			OfflineData data = (OfflineData) obj;
			if (data.name == null || this.name == null) {
				return false;
			}
			return data.name.equals(this.name);
		}
		return false;
	}

	@Override
	public String toString() {
		return "OfflineData [mId=" + id + ", mName=" + name + ", mPinYin=" + pinyin + ", mArea=" + area
				+ ", mShortPinYin=" + shortPinyin + ", mTargetFileDir=" + targetFileDir + ", mTargetFileName="
				+ targetFileName + ", mStatus=" + getStatus() + ", mDownloadUrl=" + downloadUrl + ", mAssDownloadUrls="
				+ assDownloadUrls + ", mCurVersion=" + curVersion + ", mTargetVersion=" + targetVersion
				+ ", mReleaseDate=" + releaseDate + ", mCurSize=" + curSize + ", mTargetSize=" + targetSize
				+ ", mHasNewVersion=" + isNewVersion() + ", mTime=" + time + ", mMD5=" + md5 + ", mType=" + type
				+ ", mContent=" + content + "]";
	}

	public boolean isNewVersion() {
		return newVersion;
	}

	/**
	 * Writes under the shared manager lock, the same one setStatus uses.
	 */
	public void setNewVersion(boolean newVersion) {
		synchronized (OfflineTaskManager.lock) {
			this.newVersion = newVersion;
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		synchronized (OfflineTaskManager.lock) {
			this.status = status;
		}
	}

}
