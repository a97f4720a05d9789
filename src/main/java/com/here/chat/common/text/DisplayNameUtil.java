/*
 * Shortens display strings by Unicode code points, so a surrogate pair counts as one and is not
 * split. ellipsize uses a fixed limit of 7 and ellipsizeWithLimit takes its limit as an argument.
 * truncateToBytes cuts long strings against a character budget that shrinks for multi-byte and
 * certain other characters.
 */
package com.here.chat.common.text;

import android.text.TextUtils;

import com.daltavia.utils.DaltaviaLog;

import java.io.UnsupportedEncodingException;

/**
 * 过滤显示字符：目前超过7个字显示省略号
 */
public class DisplayNameUtil
{
    private static final String TAG = DisplayNameUtil.class.getSimpleName();

    /**
     * Example: "abcdefghij" (10 code points) becomes "abcdefg..."; a 7-code-point name is returned
     * unchanged.
     */
    public static String ellipsize(String string)
    {
        if (TextUtils.isEmpty(string))
        {
            return "";
        }

        int length = string.codePointCount(0, string.length());
        if (!TextUtils.isEmpty(string) && length > 7)
        {
            String subStr = substringByCodePoints(string, 7);
            string = subStr + "...";
        }
        return string;
    }

    /**
     * Unlike ellipsize, a null input comes back as null and an empty input as empty.
     */
    public static String ellipsizeWithLimit(String string, int limit)
    {
        int length = TextUtils.isEmpty(string) ? 0 : string.codePointCount(0, string.length());
        if (!TextUtils.isEmpty(string) && length > limit)
        {
            String subStr = substringByCodePoints(string, limit);
            string = subStr + "...";
        }
        return string;
    }

    /**
     * offsetByCodePoints(0, 0) is 0, so the substring starts at index 0. If the offset call
     * throws, the fallback cuts at a char index instead, and that cut can split a pair.
     */
    private static String substringByCodePoints(String string, int codePoints)
    {
        try
        {
            return string.substring(string.offsetByCodePoints(0, 0), string.offsetByCodePoints(0, codePoints));
        }
        catch (Exception e)
        {
            DaltaviaLog.logException(TAG, e);
        }
        return string.substring(0, codePoints);
    }

    // UTF-8 编码超过32字节时截断为最多n个单位，多字节字符占用更多单位
    public static String truncateToBytes(String s, int n) throws UnsupportedEncodingException
    {
        // Null and empty strings are returned as given.
        if (s == null || "".equals(s))
        {
            return s;
        }
        // Decodes the platform-default bytes as UTF-8; the result is returned whole when it
        // encodes to 32 UTF-8 bytes or fewer.
        s = new String(s.getBytes(), "UTF-8");
        if (32 >= s.getBytes("UTF-8").length)
        {
            return s;
        }
        StringBuffer out = new StringBuffer();
        // n is reread on every pass and drops by one for a char of more than one UTF-8 byte and by
        // one more when isValidXmlChar is true. Example: with n=20 and only Chinese characters,
        // each step raises i and lowers n, so 10 chars are kept; with ASCII letters all 20 are
        // kept.
        for (int i = 0; i < n; i++)
        {
            if (s.length() > i)
            {
                char c = s.charAt(i);
                out.append(c);
                if (String.valueOf(c).getBytes("UTF-8").length > 1)
                {
                    n--;
                }
                if (isValidXmlChar(c))
                {
                    n--;
                }
            }
        }
        // A cut right after a high surrogate would leave half a pair, so that char is removed.
        if (out.length() > 0 && Character.isHighSurrogate(out.charAt(out.length() - 1)))
        {
            out.setLength(out.length() - 1);
        }
        return out.toString();
    }

    /**
     * Returns true for values 1 to 31 other than tab, LF and CR, for 55296 to 57343, and for 65534
     * and 65535; it returns false for everything else.
     */
    public static boolean isValidXmlChar(char c)
    {
        return (c != 0) && (c != '\t') && (c != '\n') && (c != '\r') && ((c < ' ') || (c > 55295)) && ((c < 57344) || (c > 65533))
                && ((c < 65536) || (c > 1114111));
    }
}
