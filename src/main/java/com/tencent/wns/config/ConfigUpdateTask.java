/*
 * Applies a configuration update on whatever thread runs it. Each entry of the input map pairs a
 * section name with packed bytes, which are decoded as UTF-8 attributes into a name/value map,
 * dropping null values and empty sections. Under wnsLock the WNS config takes the new scene flag
 * and cookies plus a fixed set of named sections and is saved; under busiLock the business config
 * is loaded if needed, takes the same flag and cookies plus every decoded section, and is saved
 * when any section merged. The two locks are taken one after the other, never nested, and the
 * sinks and observers are fed after both are released.
 */
package com.tencent.wns.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ConfigUpdateTask implements Runnable {
	final ConfigManager manager;
	final Map map;
	final int mySceneFlag;
	final String myCookies;

	public ConfigUpdateTask(ConfigManager configManager, Map map,
			int sceneFlag, String cookies) {
		this.manager = configManager;
		this.map = map;
		this.mySceneFlag = sceneFlag;
		this.myCookies = cookies;
	}

	@Override
	public final void run() {
		boolean needSaveBusi = false;

		Map map2 = null;
		Map decodedMap;
		

		// decode every section's packed bytes into a key/value map
		if ((map == null) || (map.size() == 0)) {
			decodedMap = null;
		} else {
			decodedMap = new HashMap((int) (map.size() / 0.75D) + 1);
			Iterator keyIterator = this.map.keySet().iterator();
			 while (keyIterator.hasNext()) {
				    String key = (String)keyIterator.next();

				    com.qq.jce.wup.WupAttributes packet = new com.qq.jce.wup.WupAttributes();
				    packet.setEncodeName("UTF-8");
				    // Every value in the input map must be a byte array, or the cast throws and
				    // the whole run stops before either config changes.
				    packet.decode((byte[])this.map.get(key));

				    if (packet.isEmpty())
				      continue;

				    Map map3 = new HashMap((int)(packet.size() / 0.75D) + 1);
				    Iterator nameIterator = packet.getKeySet().iterator();
				    while (nameIterator.hasNext()) {
				      String  key2 = (String)nameIterator.next();

				      // Attributes whose value is null are left out, and a section left with no
				      // attributes is not kept.
				      if (packet.get(key2) == null)
				        continue;
				      map3.put(key2, packet.get(key2));
				    }
				    if (map3.isEmpty())
				      continue;
				    decodedMap.put(key, map3);
				  }
				 

		}

		synchronized (this.manager.wnsLock) {
			this.manager.wnsConfig.mSceneFlag = this.mySceneFlag;
			this.manager.wnsConfig.Cookies = this.myCookies;
			// The WNS file is saved whenever anything decoded, even if none of the named sections
			// were present; otherwise the new flag and cookies change only in memory.
			if ((decodedMap != null) && (!decodedMap.isEmpty())) {
				ConfigManager.mergeSection("LoginState",
						(Map) decodedMap.get("LoginState"),
						this.manager.wnsConfig);
				ConfigManager.mergeSection("WNSSettting",
						(Map) decodedMap.get("WNSSettting"),
						this.manager.wnsConfig);
				ConfigManager.mergeSection("TraceLog",
						(Map) decodedMap.get("TraceLog"),
						this.manager.wnsConfig);
				ConfigManager.mergeSection("TraceLog",
						(Map) decodedMap.get("TraceLog"),
						this.manager.wnsConfig);
				ConfigManager.mergeSection("WNSServerList",
						(Map) decodedMap.get("WNSServerList"),
						this.manager.wnsConfig);
				ConfigManager.mergeSection("WifiOptimalSer",
						(Map) decodedMap.get("WifiOptimalSer"),
						this.manager.wnsConfig);

				this.manager.saveConfig(this.manager.wnsFileName,
						this.manager.wnsConfig);
			}
		}

		synchronized (this.manager.busiLock) {
			// Loading here guarantees busiConfig is non-null before its fields are set.
			this.manager.loadBusiConfig();
			this.manager.busiConfig.mSceneFlag = this.mySceneFlag;
			this.manager.busiConfig.Cookies = this.myCookies;
			String currBusiFileName = this.manager.busiFileName;
			ConfigManager.Config currBusiConfig = this.manager.busiConfig;
			if (decodedMap != null) {
				if ((currBusiConfig.value != null) && (decodedMap != null)) {
					Iterator busiKeyIterator = decodedMap.keySet().iterator();
					while (busiKeyIterator.hasNext()) {
						String key3 = (String) busiKeyIterator.next();

						boolean result = ConfigManager.mergeSection(key3,
								(Map) decodedMap.get(key3), currBusiConfig);
						if (result)
							needSaveBusi = true;
					}
				}
				// needSaveBusi becomes true only when some section had entries, so an update with
				// no non-empty sections leaves the business file unwritten.
				if (needSaveBusi) {
					this.manager.saveConfig(currBusiFileName, currBusiConfig);
				}
			}
			// The snapshot is copied while busiLock is held, so the sinks and observers get a
			// consistent view even if another update runs right after.
			map2 = ConfigManager.copyConfigMap(this.manager.busiConfig.value);
		}

		this.manager.applyLoadedConfig(map2);
		// Observers are notified even when map2 is null, which happens when the business config
		// holds no sections.
		this.manager.notifyUpdate(map2);
	}

}
