/*
 * Keeps two persisted configurations, the WNS one and the business one, each written to its own
 * file in the app's private files directory using Config's own binary layout. The static
 * initializer builds the single instance, which loads the WNS file at once and passes a copy of
 * its sections to the ConfigStore and ConfigDefaults sinks; the business file is read only on
 * first need. ConfigUpdateTask writes into both configs under wnsLock and busiLock respectively,
 * saves them, then pushes a business snapshot to the sinks and to Observable observers through
 * notifyUpdate.
 */
package com.tencent.wns.config;

import android.content.Context;
import android.util.Log;

import com.tencent.base.AppContext;
import com.tencent.base.log.LogBootstrap;
import com.tencent.wns.log.WnsLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public final class ConfigManager extends Observable {
	private static ConfigManager instance = null;
	/**
	 * Both sinks receive the same section map through applyLoadedConfig whenever a non-empty
	 * snapshot is applied.
	 */
	public ConfigStore listener = null;
	public ConfigDefaults mapSink = null;
	Config wnsConfig;
	/**
	 * Stays null until loadBusiConfig runs; every reader goes through loadBusiConfig first.
	 */
	Config busiConfig;
	String busiFileName = "wns_configBusiV1";
	String wnsFileName = "wns_configWnsV1";
	Context context = null;
	/**
	 * wnsLock guards wnsConfig; busiLock guards busiConfig and is held by ConfigUpdateTask while
	 * it merges business sections.
	 */
	Object wnsLock = new Object();
	Object busiLock = new Object();

	static {
		instance = new ConfigManager();
	}

	private ConfigManager() {
		Map<String, Map<String, Object>> busiConfigMap = null;
		long start = System.currentTimeMillis();
		listener = new ConfigStore();
		mapSink = new ConfigDefaults();
		context = AppContext.get();
		synchronized (this.wnsLock) {
			this.wnsConfig = loadConfig(this.wnsFileName, this.context);
			if (this.wnsConfig != null) {
				// A copy is taken so the sinks never share map objects with the stored config;
				// copyConfigMap returns null for an empty config, which makes applyLoadedConfig do
				// nothing.
				busiConfigMap = copyConfigMap(this.wnsConfig.value);
				WnsLogger.info("ConfigManager", "config file exists!");
			} else {
				// A missing, unreadable or wrong-version file all end here with an empty config
				// carrying version 2 and empty Cookies.
				this.wnsConfig = new Config();
				WnsLogger.error("ConfigManager", "config file not exists!");
			}
		}
		applyLoadedConfig(busiConfigMap);

		long end = System.currentTimeMillis();
		new StringBuilder().append("ConfigManager init=").append(end - start);
		LogBootstrap.init();
	}

	public static ConfigManager getInstance() {
		return instance;
	}

	/**
	 * Runs at most one file read: later calls see a non-null busiConfig and return. Callers such
	 * as getConfigMap already hold busiLock, and Java monitors are re-entrant, so the nested
	 * locking does not block.
	 */
	final void loadBusiConfig() {
		synchronized (this.busiLock) {
			if (this.busiConfig == null) {
				synchronized (this.busiLock) {
					this.busiConfig = loadConfig(this.busiFileName, this.context);
					if (this.busiConfig != null) {
						WnsLogger.info("ConfigManager", "busi config file exists!");
					} else {
						this.busiConfig = new Config();
						WnsLogger.error("ConfigManager", "busi config file not exists!");
					}
				}
			}
		}
	}

	public final String getCookies() {
		synchronized (this.wnsLock) {
			return this.wnsConfig.Cookies;
		}
	}

	public final int getSceneFlag() {
		synchronized (this.wnsLock) {
			return this.wnsConfig.mSceneFlag;
		}
	}

	/**
	 * Returns null for a null name or context, a missing file, any exception while reading, or a
	 * version other than 2, so every caller must supply its own fresh Config on null.
	 */
	private static Config loadConfig(String fileName, Context context) {
		Config loadedConfig = null;
		if ((fileName == null) || (context == null)) {
			return loadedConfig;
		}

		FileInputStream fileInputStream = null;
		try {
			String filePath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
			if (!new File(filePath).exists()) {
				return loadedConfig;
			}
			fileInputStream = context.openFileInput(fileName);
			if (fileInputStream == null) {
				return loadedConfig;
			}
			// Only the file stream is closed in finally; closing it ends the read whether or not
			// the wrapping streams finish.
			ObjectInputStream objectInputStream = new ObjectInputStream(
				new BufferedInputStream(fileInputStream));
			loadedConfig = new Config();
			loadedConfig.readExternal(objectInputStream);
		} catch (Exception e) {
			Log.e("ConfigManager", "loadConfig fail", e);
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException closeException) {
					WnsLogger.error("ConfigManager", "loadConfig fail", closeException);
				}
			}

		}

		// Example: a file saved with version 1 reads fully, then this check logs a warning and
		// discards it, so the constructor starts from a new empty Config.
		if (loadedConfig.version != 2) {
			WnsLogger.warn("ConfigManager",
				"config versionCode not match, savedCode=" + loadedConfig.version
					+ ", expected versionCode=" + 2);
			return null;
		}
		return loadedConfig;
	}

	/**
	 * Null or empty maps are skipped, so the sinks keep whatever they last received.
	 */
	final void applyLoadedConfig(Map<String, Map<String, Object>> config) {
		if ((config != null) && (!config.isEmpty())) {
			this.listener.update(config);
			this.mapSink.update(config);
		}
	}

	final void saveConfig(String fileName, Externalizable externalizable) {
		ObjectOutputStream objectOutputStream = null;
		try {
			WnsLogger.info("ConfigManager", "saving cfg to file " + fileName);
			if (this.context == null)
				return;

			// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file of that name rather
			// than appending.
			FileOutputStream fileOutputStream = this.context.openFileOutput(fileName, 0);

			objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(
				fileOutputStream));
			// Failures are only logged; the caller cannot tell whether the file was written.
			externalizable.writeExternal(objectOutputStream);
		} catch (Exception e) {
			WnsLogger.error("ConfigManager", "saveConfig fail", e);
		} finally {
			if (objectOutputStream != null) {
				try {
					// Closing the object stream flushes its buffer into the file, so data reaches
					// disk only here.
					objectOutputStream.close();
				} catch (IOException closeException) {
					WnsLogger.error("ConfigManager", "saveConfig fail", closeException);
				}
			}
		}
	}

	/**
	 * Replaces the whole named section with a copy of the given one instead of merging keys; it
	 * returns false and leaves the old section in place when the section is null or empty. Callers
	 * must hold the lock for the config passed in.
	 */
	static boolean mergeSection(String sectionName, Map<String, Object> section, Config config) {
		boolean updated = false;
		if ((config.value != null) && (section != null) && (!section.isEmpty())) {
			// Capacity sized to avoid rehashing: 3 entries give (int)(3 / 0.75) + 1 = 5.
			Map<String, Object> values = new HashMap<String, Object>(
				(int) (section.size() / 0.75D) + 1);
			values.putAll(section);
			config.value.put(sectionName, values);
			updated = true;
		}
		return updated;
	}

	public final void notifyUpdate(Map<String, Map<String, Object>> config) {
		try {
			// setChanged is required, or Observable.notifyObservers returns without calling
			// anyone; exceptions thrown by observers are logged and swallowed here.
			setChanged();
			notifyObservers(config);
		} catch (Exception e) {
			WnsLogger.error("ConfigManager", "notifyUpdateConfig fail!", e);
		}
	}

	public final Map<String, Map<String, Object>> getConfigMap() {
		Map<String, Map<String, Object>> config = null;
		synchronized (this.busiLock) {
			// Loading under busiLock makes the first caller read the file and later ones reuse it;
			// the result is a copy that callers may change freely, or null when the business
			// config has no sections.
			loadBusiConfig();
			config = copyConfigMap(this.busiConfig.value);
		}
		return config;
	}

	/**
	 * Copies two levels: the outer map and each section map are new, while the values inside are
	 * shared references. Null or empty input gives null, sections that are null or empty are
	 * dropped, and if every section is dropped the result is an empty map, not null. Example:
	 * {"A":{}, "B":{x:1}} gives {"B":{x:1}}.
	 */
	static Map<String, Map<String, Object>> copyConfigMap(Map<String, Map<String, Object>> config) {
		if ((config == null) || (config.isEmpty())) {
			return null;
		}
		Map<String, Object> origSection = null;
		Map<String, Object> newSection = null;
		Map<String, Map<String, Object>> config2 = new HashMap<String, Map<String, Object>>();
		for (Map.Entry<String, Map<String, Object>> entry : config.entrySet()) {
			origSection = (Map<String, Object>) entry.getValue();
			if ((origSection != null) && (!origSection.isEmpty())) {
				newSection = new HashMap<String, Object>();
				newSection.putAll(origSection);
				config2.put((String) entry.getKey(), newSection);
			}
		}

		return config2;
	}

	/**
	 * Stored layout, read and written in the same order: scene flag, version, cookies, section
	 * count, then for each section its name, entry count and key/value pairs.
	 */
	static final class Config implements Externalizable {
		private static final long serialVersionUID = 7089438007967540671L;
		int mSceneFlag = 0;
		String Cookies = null;
		int version = 2;
		Map<String, Map<String, Object>> value = new HashMap<String, Map<String, Object>>();

		Config() {
			// writeUTF throws on a null string, so Cookies starts empty to keep writeExternal from
			// failing.
			this.Cookies = "";
			this.mSceneFlag = 0;
		}

		public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.mSceneFlag = in.readInt();
			this.version = in.readInt();
			this.Cookies = in.readUTF();
			int count = 0;
			int size1 = in.readInt();
			// Section and entry counts are used only when positive and below the bound given by
			// the char constant; a count outside that range reads nothing further for that level.
			if ((size1 > 0) && (size1 < 'Ϩ')) {
				// a section without entries keeps the map read for the previous section
				Map<String, Object> map = null;
				while (size1-- > 0) {
					String key1 = in.readUTF();
					int size2 = in.readInt();
					if ((size2 > 0) && (size2 < 'Ϩ')) {
						map = new HashMap<String, Object>();
						while (size2-- > 0) {
							map.put(in.readUTF(), in.readObject());
							count++;
						}
					}
					if ((key1 != null) && (map != null)) {
						this.value.put(key1, map);
					}
				}
			}

			// count totals entries across all sections, not sections.
			WnsLogger.info("ConfigManager", "read cfg.size " + count);
		}

		public final void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(this.mSceneFlag);
			out.writeInt(this.version);
			out.writeUTF(this.Cookies);
			int size1 = this.value.size();
			out.writeInt(size1);
			int count = 0;
			if (size1 > 0) {
				for (Map.Entry<String, Map<String, Object>> e : this.value.entrySet()) {
					String key1 = e.getKey();
					Map<String, Object> value1 = e.getValue();
					out.writeUTF(key1);
					if (value1 != null) {
						out.writeInt(value1.size());
						for (Map.Entry<String, Object> i : value1.entrySet()) {
							out.writeUTF(i.getKey());
							out.writeObject(i.getValue());
							count++;
						}
					} else {
						// A null section is written with an entry count of 0, which readExternal
						// accepts without reading entries.
						out.writeInt(0);
					}
				}
			}

			WnsLogger.info("ConfigManager", "save cfg.size " + count);
		}
	}
}
