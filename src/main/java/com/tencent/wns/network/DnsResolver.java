package com.tencent.wns.network;

import java.net.InetAddress;

public final class DnsResolver {
	private static final DnsResolver instance = new DnsResolver();

	public static DnsResolver getInstance() {
		return instance;
	}

	/** The host's first address, or null. */
	public String resolve(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}
}
