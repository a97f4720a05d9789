/*
 * Reads the bundled city list JSON and an area-code text file from the app assets and builds a
 * tree of CityNode objects from them. loadCityList turns each top-level JSON object into a node
 * through the recursive parseCity, which points each child's fileName and md5 at its parent's name
 * and key. attachAreaCodes then fills desc on top-level nodes and their direct children from a map
 * built from the area-code file. Every call reopens and rereads the asset files.
 */
package com.tencent.offlinemap.download.task;

import android.content.Context;

import com.tencent.offlinemap.config.model.CityNode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线城市加载 每加载一次，产生一次文件读取
 * 
 */
public class OfflineCityLoader {

	/**
	 * Only two levels are filled. A key missing from the map sets desc to null, and when the asset
	 * cannot be read the nodes are left unchanged.
	 */
	public static void attachAreaCodes(Context context, ArrayList<CityNode> cities) {
		if (cities != null && !cities.isEmpty()) {
			HashMap<String, String> map = loadAreaCodes(context);
			if (map != null) {
				for (CityNode city : cities) {
					city.desc = map.get(city.key);
					if (city.hasChildren()) {
						for (CityNode child : city.getChildren()) {
							child.desc = map.get(child.key);
						}
					}
				}
			}
		}
	}

	/**
	 * Each line is split on colons, and the second field maps to the third. For example, a:b:c
	 * maps b to c, and a later line with the same key overwrites the earlier one. On IOException
	 * the partial map is dropped and null is returned.
	 */
	private static HashMap<String, String> loadAreaCodes(Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(
					context.getResources().getAssets().open("tencentmap/offline/areaCode.info"));
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				String[] words = line.split(":");
				if (words[2] == null) {
					words[2] = "";
				}
				map.put(words[1], words[2]);
			}
		} catch (IOException e) {
			e.printStackTrace();
			map = null;
		}
		return map;
	}

	/**
	 * A missing asset throws IOException, but a parse error is only printed, and the nodes parsed
	 * before it are returned. A bad entry therefore shortens the list instead of failing the call.
	 */
	public static ArrayList<CityNode> loadCityList(Context context) throws IOException, JSONException {
		ArrayList<CityNode> cities = new ArrayList<CityNode>();
		String json = readAssetText(context, "tencentmap/offline/city.json");
		try {
			JSONArray array = new JSONArray(json);
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject object = array.getJSONObject(i);
				CityNode city = parseCity(object);
				cities.add(city);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cities;
	}

	/**
	 * The whole asset is buffered as bytes before decoding, so a UTF-8 character split across two
	 * 50 KB reads still decodes correctly.
	 */
	private static String readAssetText(Context context, String path) throws IOException {
		InputStream is = context.getAssets().open(path);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buff = new byte[50 * 1024];
		int len;
		while ((len = is.read(buff)) != -1) {
			output.write(buff, 0, len);
		}
		String result = new String(output.toByteArray(), "UTF-8");
		return result;
	}

	private static CityNode parseCity(JSONObject object) throws JSONException {
		int id = getIntOrZero(object, "id");
		String name = getStringOrEmpty(object, "name");
		String pinyin = getStringOrEmpty(object, "pinyin");
		String shortPinyin = getStringOrEmpty(object, "shortPinyin");
		String areaCode = getStringOrEmpty(object, "areaCode");
		int mRoadId = getIntOrZero(object, "roadid");
		CityNode node = new CityNode(id, name, pinyin, shortPinyin, areaCode, mRoadId);
		// A top-level node uses its own name and key. Children get these overwritten by the caller
		// below.
		node.fileName = node.name;
		node.md5 = node.key;
		// centerX, centerY, scale
		int centerx = getIntOrZero(object, "centerX");
		int centery = getIntOrZero(object, "centerY");
		// The scale value is kept as the third part of the location triple.
		int metaVersion = getIntOrZero(object, "scale");
		node.location = new CityNode.VersionTriple(centerx, centery, metaVersion);
		// 填充子节点
		if (object.has("cityList")) {
			JSONArray array = object.getJSONArray("cityList");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject obj = array.getJSONObject(i);
				CityNode childNode = parseCity(obj);
				// This overwrites what the recursive call set, so each node ends up pointing at
				// its immediate parent's name and key.
				childNode.fileName = node.name;
				childNode.md5 = node.key;
				node.addChild(childNode);
			}
		}
		return node;
	}

	/**
	 * A missing field gives an empty string instead of throwing. A field that is present but has
	 * the wrong type still throws.
	 */
	private static String getStringOrEmpty(JSONObject object, String name) throws JSONException {
		return object.has(name) ? object.getString(name) : "";
	}

	private static int getIntOrZero(JSONObject object, String name) throws JSONException {
		return object.has(name) ? object.getInt(name) : 0;
	}

	/** 城市列表加载监听 */
	public interface CityLoadListener {
		void onLoadSuccess();

		void onLoadFailure();
	}
}
