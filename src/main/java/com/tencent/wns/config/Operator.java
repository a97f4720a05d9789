package com.tencent.wns.config;

import com.tencent.base.os.info.ServiceProvider;

/** The network operator as the handshake reports it (apn_type). */
public enum Operator {
	Unknown((byte) 0), CMCC((byte) 1), Unicom((byte) 2), CMCT((byte) 3), WIFI((byte) 4);

	private final byte code;

	Operator(byte code) {
		this.code = code;
	}

	public final byte operatorCode() {
		return code;
	}

	/** By the provider name that ServiceProvider gives. */
	public static byte getProviderCode(String name) {
		if (ServiceProvider.CHINA_MOBILE.getName().equals(name)) return CMCC.code;
		if (ServiceProvider.CHINA_UNICOM.getName().equals(name)) return Unicom.code;
		if (ServiceProvider.CHINA_TELECOM.getName().equals(name)) return CMCT.code;
		return Unknown.code;
	}
}
