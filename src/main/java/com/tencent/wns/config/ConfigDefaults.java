package com.tencent.wns.config;

import LANRITIX.WnsIpInfo;

import android.content.Context;

import com.tencent.base.AppContext;
import com.tencent.base.bytes.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Where the access servers are. The default host is the app setting "wns_access_host" (a string
 * resource); the server's config sections "WNSServerList" (carrier servers) and "WifiOptimalSer"
 * (fallbacks) add "host:port" entries separated by commas.
 */
public final class ConfigDefaults {
	private volatile List<RedirectInfo> carrier = new ArrayList<RedirectInfo>();
	private volatile List<RedirectInfo> fallback = new ArrayList<RedirectInfo>();
	private volatile int location;

	public static String getDefaultHost() {
		Context c = AppContext.getContext();
		if (c != null) {
			int id = c.getResources().getIdentifier("wns_access_host", "string", c.getPackageName());
			if (id != 0) return c.getString(id);
		}
		return "localhost";
	}

	public static String getBackupHost() {
		return getDefaultHost();
	}

	public static String getDefaultIp() {
		return getDefaultHost();
	}

	public static String getDefaultDomain() {
		return getDefaultHost();
	}

	public static RedirectInfo parseRedirect(WnsIpInfo info) {
		RedirectInfo r = new RedirectInfo(ByteUtil.bytesToDotted(ByteUtil.intToBytes(info.ip)), info.port & 0xffff, info.apn);
		return r;
	}

	public void update(Map<String, Map<String, Object>> config) {
		if (config == null) return;
		List<RedirectInfo> c = parseList(config.get("WNSServerList"));
		if (c != null) carrier = c;
		List<RedirectInfo> f = parseList(config.get("WifiOptimalSer"));
		if (f != null) fallback = f;
	}

	private static List<RedirectInfo> parseList(Map<String, Object> section) {
		if (section == null) return null;
		List<RedirectInfo> out = new ArrayList<RedirectInfo>();
		for (Object v : section.values()) {
			if (!(v instanceof String)) continue;
			for (String entry : ((String) v).split(",")) {
				String[] hp = entry.trim().split(":");
				try {
					out.add(new RedirectInfo(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 0, Operator.Unknown.operatorCode()));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return out;
	}

	public List<RedirectInfo> getCarrierRedirects() {
		return carrier;
	}

	public List<RedirectInfo> getFallbackRedirects() {
		return fallback;
	}

	/** A carrier server for the current mobile operator: the first carrier entry, if any. */
	public RedirectInfo getMobileRedirect() {
		List<RedirectInfo> c = carrier;
		return c.isEmpty() ? null : c.get(0);
	}

	/** The client's location code that the handshake reply reports. */
	public void setLocation(int location) {
		this.location = location;
	}
}
