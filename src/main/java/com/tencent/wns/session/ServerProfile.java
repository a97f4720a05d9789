package com.tencent.wns.session;

import java.io.Serializable;

/**
 * An access server to try: address, optional proxy, protocol (1 TCP, 2 HTTP) and server type (1
 * carrier, 2 redirect, 3 remembered, 4 default IP, 5 fallback, 6 CDN domain, 7/8 short connection).
 */
public final class ServerProfile implements Serializable {
	private static final long serialVersionUID = 1L;
	private String serverIP;
	private final int serverPort;
	private String proxyIP;
	private int proxyPort;
	private final int protocol;
	private final int serverType;

	public ServerProfile(String ip, int port, int protocol, int serverType) {
		this(ip, port, null, 0, protocol, serverType);
	}

	public ServerProfile(String ip, int port, String proxyIp, int proxyPort, int protocol, int serverType) {
		this.serverIP = ip;
		this.serverPort = port;
		this.proxyIP = proxyIp;
		this.proxyPort = proxyPort;
		this.protocol = protocol;
		this.serverType = serverType;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String ip) {
		this.serverIP = ip;
	}

	public int getServerPort() {
		return serverPort;
	}

	public int getProtocol() {
		return protocol;
	}

	public int getServerType() {
		return serverType;
	}

	public String getProxyIP() {
		return proxyIP;
	}

	public void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}

	public int getPorxyPort() {
		return proxyPort;
	}

	public void setPorxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getSimpleString() {
		return (protocol == 1 ? "tcp://" : "http://") + serverIP + ":" + serverPort;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServerProfile)) return false;
		ServerProfile p = (ServerProfile) o;
		return serverPort == p.serverPort && protocol == p.protocol && (serverIP == null ? p.serverIP == null : serverIP.equals(p.serverIP));
	}

	@Override
	public int hashCode() {
		return (serverIP == null ? 0 : serverIP.hashCode()) * 31 + serverPort * 3 + protocol;
	}

	@Override
	public String toString() {
		return getSimpleString() + " type=" + serverType + (proxyIP == null ? "" : " proxy=" + proxyIP + ":" + proxyPort);
	}
}
