package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The app as WNS knows it: built from AppInfo by the client, saved to wnsInfo.txt and handed to
 * the service ("ipc.client.info").
 */
public final class Client implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    private int appId;
    private String version;
    private String channelId;
    private int loginType;
    private boolean quickVerificationMode;
    private int whichDns;

    public Client() {
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /** The app's key is its app id and version. */
    public String getAppKey() {
        return appId + ":" + version;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public boolean isQuickVerificationMode() {
        return quickVerificationMode;
    }

    public void setQuickVerificationMode(boolean quickVerificationMode) {
        this.quickVerificationMode = quickVerificationMode;
    }

    public int getWhichDns() {
        return whichDns;
    }

    public void setWhichDns(int whichDns) {
        this.whichDns = whichDns;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appId);
        dest.writeString(version);
        dest.writeString(channelId);
        dest.writeInt(loginType);
        dest.writeInt(quickVerificationMode ? 1 : 0);
        dest.writeInt(whichDns);
    }

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            Client c = new Client();
            c.appId = in.readInt();
            c.version = in.readString();
            c.channelId = in.readString();
            c.loginType = in.readInt();
            c.quickVerificationMode = in.readInt() != 0;
            c.whichDns = in.readInt();
            return c;
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    @Override
    public String toString() {
        return "Client[appId=" + appId + ", version=" + version + ", channel=" + channelId + "]";
    }
}
