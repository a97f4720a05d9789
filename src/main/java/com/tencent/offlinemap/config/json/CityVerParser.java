/*
 * Turns the city version JSON text into a CityVerInfo holding one UpdateItem per entry in
 * "updateData". Each UpdateItem may carry a PatchInfo with its list of PatchItems. Missing
 * required keys throw out of parse. Optional ones fall back to "", null, 0 or -1 as set below.
 */
package com.tencent.offlinemap.config.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析cityVer.json，获取下载城市信息
 * 
 */
public class CityVerParser {

	public static class PatchItem {
		public int from;
		public int to;
		public long size;
		public String md5;
		public String desc;
		@Override
		public String toString() {
			return "Patch [from=" + from + ", to=" + to + ", size=" + size
					+ ", md5=" + md5 + "]";
		}
	}

	public static class PatchInfo {
		public int version;
		public String releaseDate;
		public long size;
		public String md5;
		public List<PatchItem> patches;
	}

	public static class UpdateItem {
		public String pinyin;
		public int version;
		public long size;
		public String releaseDate;
		public String md5;
		public String desc;
		public PatchInfo patch;
	}

	public static class CityVerInfo {
		public String domain;
		public String backupDomain;
		public String dir;
		/**
		 * Stays 0 when "date" is absent or null.
		 */
		public long date;
		/**
		 * Stays -1 when "fileversion" is absent or null.
		 */
		public int confVersion = -1;
		public ArrayList<UpdateItem> updateItems;

		@Override
		public String toString() {
			return "CityVer [domain=" + domain + ", domain1=" + backupDomain
					+ ", dir=" + dir + ", version=" + date + ", confVer=" + confVersion 
					+ ", verInfoList=" + updateItems + "]";
		}
	}

	/**
	 * The keys "domain", "domain1", "dirNew" and "updateData" are required; if any is missing, the
	 * JSONException propagates to the caller.
	 */
	public static CityVerInfo parse(String content) throws Exception {
		JSONObject json = new JSONObject(content);
		CityVerInfo city = new CityVerInfo();
		city.domain = json.getString("domain");
		city.backupDomain = json.getString("domain1");
		city.dir = json.getString("dirNew");

		if (!json.isNull("date")) {
			// The date is read as a string and then parsed. A non-numeric value throws
			// NumberFormatException.
			city.date = Long.parseLong(json.getString("date"));
		}
		if (!json.isNull("fileversion")) {
			city.confVersion = json.getInt("fileversion");
		}

		city.updateItems = new ArrayList<UpdateItem>();
		JSONArray updateItems = json.getJSONArray("updateData");

		for (int i = 0; i < updateItems.length(); i++) {
			JSONObject updateItem = updateItems.getJSONObject(i);
			// "pinyin", "ver" and "size" are required for every entry, so one bad entry fails the
			// whole parse.
			String pinyin = updateItem.getString("pinyin");
			int version = updateItem.getInt("ver");
			long size = updateItem.getLong("size");

			String releaseDate = "";
			try {
				releaseDate = updateItem.getString("releasedate");
			} catch (Exception e) {
			}
			String desc = "";
			try {
				desc = updateItem.has("desc") ? updateItem.getString("desc") : "";
			} catch (Exception e) {
			}
			// 解析md5与patch节
			String md5 = "";
			PatchInfo patch = null;
			// md5 and patch share one try block. If "md5" is missing, the patch is never parsed
			// and stays null. If the patch section is malformed, md5 keeps its value but patch
			// ends up null.
			try {
				md5 = updateItem.getString("md5");
				patch = parsePatch(updateItem);
			} catch (Exception e) {
			}

			UpdateItem updateInfo = new UpdateItem();
			city.updateItems.add(updateInfo);

			updateInfo.pinyin = pinyin;
			updateInfo.version = version;
			updateInfo.size = size;
			updateInfo.releaseDate = releaseDate;
			updateInfo.md5 = md5;
			updateInfo.desc = desc;
			updateInfo.patch = patch;
		}

		return city;
	}

	/**
	 * Decodes the bytes as UTF-8 and delegates to parse(String).
	 */
	public static CityVerInfo parse(byte[] data) throws Exception {
		return parse(new String(data, "utf-8"));
	}

	// parse patch node
	private static PatchInfo parsePatch(JSONObject updateItem)
			throws JSONException {
		// Returns null when there is no "patch" key. Otherwise "ver", "releasedate", "all.size",
		// "all.md5" and every entry's "from", "to", "size" and "md5" are required, and only "desc"
		// is optional.
		PatchInfo result;
		if (!updateItem.has("patch")) {
			result = null;
		} else {
			result = new PatchInfo();

			JSONObject patch = updateItem.getJSONObject("patch");

			result.version = patch.getInt("ver");
			result.releaseDate = patch.getString("releasedate");
			
			JSONObject all = patch.getJSONObject("all");
			result.size = all.getLong("size");
			result.md5 = all.getString("md5");
			
			result.patches = new ArrayList<PatchItem>();
			JSONArray patchArray = patch.getJSONArray("patches");
			for (int i = 0, len = patchArray.length(); i < len; i++) {
				PatchItem pitem = new PatchItem();
				JSONObject item = patchArray.getJSONObject(i);
				pitem.from = item.getInt("from");
				pitem.to = item.getInt("to");
				pitem.size = item.getLong("size");
				pitem.md5 = item.getString("md5");
				
				String desc = "";
				if(item.has("desc")){ desc = item.getString("desc"); }
				pitem.desc = desc;
				
				result.patches.add(pitem);
			}
		}
		return result;
	}
	
}
