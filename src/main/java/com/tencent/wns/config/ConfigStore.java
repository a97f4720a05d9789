package com.tencent.wns.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The WNS settings: values from the server's config sections over built-in defaults. A setting with
 * neither gives the caller's default.
 */
public final class ConfigStore {
	private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

	static {
		DEFAULTS.put("RequestTimeout", 60000L);
		DEFAULTS.put("HandshakeTimeout", 20000L);
		DEFAULTS.put("ConnectTimeout", 20000L);
		// Largest packet accepted from the server (replies carry whole HTTP responses).
		DEFAULTS.put("MaxPacketSize", 4L * 1024 * 1024);
		DEFAULTS.put("WakeLockOnRecvLife", 1000L);
		DEFAULTS.put("TimeoutRetryThreshold", 3L);
		DEFAULTS.put("EnableSessionId", 0L);
		DEFAULTS.put("EnableWakeLockDelay", 0L);
		DEFAULTS.put("TcpParallelConnCount", 1);
		DEFAULTS.put("HttpParallelConnCount", 1);
		DEFAULTS.put("NoneTcpRetryInterval", 60000L);
		DEFAULTS.put("UpdateOptimumIpInterval", 3600000L);
		DEFAULTS.put("CdnPort", 0);
		DEFAULTS.put("BindWaitTimeMin", 20000L);
		DEFAULTS.put("BindWaitTimeMax", 120000L);
	}

	private final Map<String, Object> values = new HashMap<String, Object>();

	/** Takes every key of every section; a later section wins. */
	public synchronized void update(Map<String, Map<String, Object>> config) {
		if (config == null) return;
		for (Map<String, Object> section : config.values()) {
			if (section != null) values.putAll(section);
		}
	}

	public synchronized Object getValue(String key, Object def) {
		Object v = values.get(key);
		if (v == null) v = DEFAULTS.get(key);
		return v == null ? def : v;
	}

	public long getLong(String key, long def) {
		Object v = getValue(key, null);
		if (v instanceof Number) return ((Number) v).longValue();
		if (v instanceof String) {
			try {
				return Long.parseLong((String) v);
			} catch (NumberFormatException ignored) {
			}
		}
		return def;
	}
}
