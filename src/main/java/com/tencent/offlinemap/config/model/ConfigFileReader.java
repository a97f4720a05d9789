/*
 * Reads the whole city version file that CityMapLoader points to into a byte array. It is a lazy
 * singleton that keeps the application context.
 */
package com.tencent.offlinemap.config.model;

import android.content.Context;

import com.tencent.offlinemap.download.city.CityMapLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 读取城市版本配置文件
 *<br>
 */
public class ConfigFileReader {
	private static ConfigFileReader instance = null;
	private Context context = null;
	/**
	 * Keeps the application context rather than the caller's, and throws an Error when context is
	 * null.
	 */
	private ConfigFileReader(Context context){
		if(context == null){
			throw new Error("context can not be null");
		}
		this.context = context.getApplicationContext();
	}
	/**
	 * The context is used only by the first call, which creates the instance.
	 */
	public static ConfigFileReader getInstance(Context context){
		if(instance == null){
			instance = new ConfigFileReader(context);
		}
		return instance;
	}

	/**
	 * Returns an empty array when the file does not exist. If a read fails partway, it returns the
	 * bytes read so far.
	 */
	public byte[] readBytes(){
		File file = CityMapLoader.getCityVersionFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream ii = null;
		try {
			ii = new FileInputStream(file);
			// Reads in 2048-byte chunks; a 5000-byte file takes reads of 2048, 2048 and 904 bytes.
			byte[] buffer = new byte[2048];
			int len = -1;
			while ((len = ii.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch(IOException e){
		} finally {
			try {
				if(ii != null)
					ii.close();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out.toByteArray();
	}
}
