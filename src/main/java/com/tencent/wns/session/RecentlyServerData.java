package com.tencent.wns.session;

import java.io.Serializable;

/** The last good TCP and HTTP servers of one network, and when they were saved. */
public final class RecentlyServerData implements Serializable {
	private static final long serialVersionUID = 1L;
	private ServerProfile tcp;
	private ServerProfile http;
	private long timeStamp;

	public ServerProfile getRecentlyTcpServerProfile() {
		return tcp;
	}

	public void setRecentlyTcpServerProfile(ServerProfile p) {
		tcp = p;
	}

	public ServerProfile getRecentlyHttpServerProfile() {
		return http;
	}

	public void setRecentlyHttpServerProfile(ServerProfile p) {
		http = p;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long t) {
		timeStamp = t;
	}
}
