// Stand-in for the vendor map library's StringUtil.
package com.tencent.map.lib.util;

public final class StringUtil {
    private StringUtil() {}

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
