/*
 * A Parcelable subclass of e that can be written to and rebuilt from an Android Parcel. The copy
 * constructor takes each field from another instance. writeToParcel and readFromParcel move the
 * same fields in the same order, and CREATOR rebuilds instances through the private Parcel
 * constructor. uiCustomId goes through ReflectUtils by name, while every other field is accessed
 * directly.
 */
package com.daltavia.mobile.qqdownload;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltavia.utils.ReflectUtils;
import com.tencent.xuanfeng.libInterface.e;

public class QTASKINFO extends e implements Parcelable {

    public static final Parcelable.Creator<QTASKINFO> CREATOR = new Parcelable.Creator() {
        @Override
        public final QTASKINFO createFromParcel(Parcel parcel) {
            return new QTASKINFO(parcel);
        }

        @Override
        public final QTASKINFO[] newArray(int size) {
            return new QTASKINFO[size];
        }
    };

    public QTASKINFO(e taskInfo) {
        ReflectUtils.copyField(taskInfo, this, "uiCustomId");
        this.strUrl = taskInfo.strUrl;
        this.strFileName = taskInfo.strFileName;
        this.strPathName = taskInfo.strPathName;
        this.uiTaskID = taskInfo.uiTaskID;
        this.bOnlySrcUrl = taskInfo.bOnlySrcUrl;
        this.timeoutSecond = taskInfo.timeoutSecond;
        this.cookie = taskInfo.cookie;
        this.referer = taskInfo.referer;
        this.callbackLinkInfo = taskInfo.callbackLinkInfo;
        this.ailableSize = taskInfo.ailableSize;
        this.iMaxOrgSpeed = taskInfo.iMaxOrgSpeed;
        this.iProjectModel = taskInfo.iProjectModel;
        this.fileSize = taskInfo.fileSize;
        this.xf_fid = taskInfo.xf_fid;
        this.priority = taskInfo.priority;
        this.netDownloadType = taskInfo.netDownloadType;
        // Object fields such as list and the strings share the source's references. list is
        // carried only by this constructor and is not part of the parcel form.
        this.list = taskInfo.list;
    }

    @Override
    public int describeContents() {
        // Zero, since the parcel holds no file descriptors.
        return 0;
    }

    private QTASKINFO(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * A Parcel is read by position, so reads must follow writeToParcel's order and types exactly,
     * and each added field needs a matching write and read at the same place.
     */
    public void readFromParcel(Parcel parcel) {
        ReflectUtils.setIntField(this, "uiCustomId", parcel.readInt());
        this.strUrl = parcel.readString();
        this.strFileName = parcel.readString();
        this.strPathName = parcel.readString();

        this.uiTaskID = parcel.readInt();
        // Booleans travel as ints: true is written as 1, and any non-zero value reads back as
        // true.
        this.bOnlySrcUrl = (parcel.readInt() != 0);
        this.timeoutSecond = parcel.readInt();
        this.cookie = parcel.readString();

        this.referer = parcel.readString();
        this.callbackLinkInfo = (parcel.readInt() != 0);
        this.ailableSize = parcel.readLong();

        this.iMaxOrgSpeed = parcel.readInt();
        this.iProjectModel = parcel.readInt();
        this.fileSize = parcel.readLong();

        this.xf_fid = parcel.readString();
        this.priority = parcel.readInt();
        this.netDownloadType = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ReflectUtils.getIntField(this, "uiCustomId"));
        parcel.writeString(this.strUrl);
        parcel.writeString(this.strFileName);
        parcel.writeString(this.strPathName);

        parcel.writeInt(this.uiTaskID);
        parcel.writeInt(this.bOnlySrcUrl ? 1 : 0);
        parcel.writeInt(this.timeoutSecond);
        parcel.writeString(this.cookie);

        parcel.writeString(this.referer);
        parcel.writeInt(this.callbackLinkInfo ? 1 : 0);
        parcel.writeLong(this.ailableSize);

        parcel.writeInt(this.iMaxOrgSpeed);
        parcel.writeInt(this.iProjectModel);
        parcel.writeLong(this.fileSize);

        parcel.writeString(this.xf_fid);
        parcel.writeInt(this.priority);
        parcel.writeInt(this.netDownloadType);
    }

    @Override
    public String toString() {
        // Includes only the file name.
        StringBuilder sb = new StringBuilder();
        // @formatter:off
        sb.append("strFileName:").append(this.strFileName).append(";");

        return sb.toString();
    }
}
