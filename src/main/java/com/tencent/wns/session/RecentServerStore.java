package com.tencent.wns.session;

import com.tencent.base.AppContext;
import com.tencent.wns.log.WnsLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/** The remembered servers by network key, in the file "wns_recent_servers". */
public final class RecentServerStore {
	public HashMap<String, RecentlyServerData> entries = new HashMap<String, RecentlyServerData>();

	private static File file() {
		return new File(AppContext.getContext().getFilesDir(), "wns_recent_servers");
	}

	@SuppressWarnings("unchecked")
	public RecentlyServerData load(String key) {
		File f = file();
		if (f.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
				try {
					entries = (HashMap<String, RecentlyServerData>) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				WnsLogger.warn("RecentServerStore", "load failed", e);
			}
		}
		return entries.get(key);
	}

	public void save() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()));
			try {
				out.writeObject(entries);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			WnsLogger.warn("RecentServerStore", "save failed", e);
		}
	}
}
