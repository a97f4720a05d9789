package com.tencent.offlinemap.download.task;

import com.daltavia.utils.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/** Hex MD5 of the file. */
	public static String computeMd5(File file) throws NoSuchAlgorithmException, IOException {
		String md5 = Md5Utils.fileMd5(file);
		if (md5 == null) {
			throw new IOException("cannot read " + file);
		}
		return md5;
	}
}
