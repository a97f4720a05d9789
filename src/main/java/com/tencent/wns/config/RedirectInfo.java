package com.tencent.wns.config;

/** An access server address that the server or the config names, for one operator. */
public final class RedirectInfo {
	public String host;
	public String ip;
	public int port;
	public byte operatorCode;

	public RedirectInfo(String host, int port, byte operatorCode) {
		this.host = host;
		this.ip = host;
		this.port = port;
		this.operatorCode = operatorCode;
	}

	@Override
	public String toString() {
		return host + ":" + port + "(" + operatorCode + ")";
	}
}
