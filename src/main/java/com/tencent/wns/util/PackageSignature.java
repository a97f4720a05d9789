/*
 * Produces a hex string of the Digest.digest of an installed package's signing certificate.
 */
package com.tencent.wns.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.tencent.base.bytes.ByteUtil;
import com.tencent.base.util.Digest;

public final class PackageSignature {

	/**
	 * 取得pkgname包的签名摘要
	 * 
	 * @param 传入context, pkgname
	 * @return 返回签名, 未获得返回""
	 */
	public static String getSignature(Context context, String pkgname) {
		String signature = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
			if (packageInfo != null && packageInfo.signatures != null
					&& packageInfo.signatures.length > 0) {
				Signature[] ss = packageInfo.signatures;
				// Uses the first non-null signature whose digest is non-null, then stops; the hex
				// form of the digest, not the raw signature, is returned, and any Throwable leaves
				// the empty default.
				for (Signature s : ss) {
					if (s == null)
						continue;
					byte[] bs = s.toByteArray();
					bs = Digest.digest(bs);
					if (bs != null) {
						String md5 = ByteUtil.toHexString(bs);
						signature = md5;
						break;
					}
				}
			}
		} catch (Throwable e) {
		}
		return signature;
	}
}
