/*
 * Byte-level checks on received data: whether it starts like an HTTP message, whether it begins
 * with the four WNS_MAGIC bytes, and where an HTTP header block ends.
 */
package com.tencent.wns.util;

import com.tencent.wns.log.WnsLogger;

public final class BufferUtil {

	private static String TAG = "BufferUtil";

	private final static byte[] WNS_MAGIC = new byte[] {
		0x77, 0x6e, 0x73, 0x0
	};
	
	/**
	 * Decodes the whole array with the platform default charset, then compares its first four
	 * characters to HTTP ignoring case; data yielding fewer than four characters returns false.
	 */
	public static boolean isHttp(byte[] data)
	{
		if (data == null) {
			return false;
		}
		String full = new String(data);
		if (full.length() < 4) {
			return false;
		}
		String str = full.substring(0, 4).toUpperCase();
		return str.charAt(0) == 'H' && str.charAt(1) == 'T' && str.charAt(2) =='T' && str.charAt(3) == 'P';
	}
	
	public static boolean hasWnsHeader(byte[] data) {
		boolean result = true;
		
		if (data == null || data.length < WNS_MAGIC.length) {
			result = false;
		} else {
			if (data[0] != WNS_MAGIC[0] || data[1] != WNS_MAGIC[1]
					|| data[2] != WNS_MAGIC[2] || data[3] != WNS_MAGIC[3]) {
				result = false;
			}
		}

		return result;

	}
	//忽略大小写
	private static boolean isSameByteIgnoreCase(byte a, byte b){
		if (a == b) {
			return true;
		}

		if (Character.isLetter((char) a) && Character.isLetter((char) a)) {
			if (Math.abs(a - b) == 32) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	//查找字节流中"\r\n\r\n"的位置(kmp),返回其后第一个字节的下标,未找到返回-1
	public static int findHeaderEnd(byte[] s) {
		// s must not be null; inputs shorter than four bytes return -1. CR and LF are not letters,
		// so matching here is exact byte equality.
		byte[] strFormat= new byte[]{'\r', '\n', '\r', '\n'};
		
		WnsLogger.debug(TAG, "findFormByte recvData");
		int res = -1;
		int slen = s.length;

		if (slen >= 4) {
			// The failure table for this four-byte pattern works out to [-1,-1,0,1].
			int[] next = new int[4];
			next[0] = -1;
			int j = 0;
			int k = -1;
			for (j = 1; j < 4; j++) {
				while (k >= 0 && (!isSameByteIgnoreCase(strFormat[j], strFormat[k + 1]))) {
					k = next[k];
				}
				if(isSameByteIgnoreCase(strFormat[j], strFormat[k + 1])){
					k = k + 1;
					next[j] = k;
				} else {
					next[j] = -1;
				}
			}

			j = 0;
			k = 0;
			while (j < slen && k < 4) {
				if (isSameByteIgnoreCase(s[j], strFormat[k])) {
					k = k + 1;
					j = j + 1;
				} else {
					if (k == 0) {
						j = j + 1;//若k=0,后面的k=next[k-1]+1不是k=0否则死循环,小心!
					} else {
						k = next[k - 1] + 1;
					}
				}
			}
			// Example: for "ab\r\n\r\nc" the match completes at j=6 with k=4, so res=2 and the +4
			// below returns 6, the index of c.
			if (k == 4) {
				res = j - k;
			} else {
				res = -1;
			}
		}

		if (res != -1) {
			res+=4;
		}
		
		return res;
	}
}
