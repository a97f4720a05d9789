/*
 * Shows text in a TextView with the first occurrence of a keyword colored, and does nothing if any
 * argument is null.
 */
package com.here.chat.util;

import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * 高亮工具
 */
public final class HighlightUtil {

    /**
     * 设置关键词高亮显示
     *
     * @param textView 文本框
     * @param text     文本内容
     * @param keyword  关键词
     */
    public static void setHighlightText(TextView textView, String text, String keyword) {
        if (textView == null || text == null || keyword == null) {
            return;
        }

        int end_index = text.indexOf(keyword);
        if (end_index < 0) {
            textView.setText(text);
        } else {
            int keywordLength = keyword.length();

            // 文本内容需转义，避免被当作HTML解析
            StringBuilder sb = new StringBuilder();
            // For example, text "abab" with keyword "b" yields a, a colored b, then ab; later
            // matches stay plain. An empty keyword matches at 0 and colors nothing.
            sb.append(TextUtils.htmlEncode(text.substring(0, end_index)));
            sb.append("<font color=#FF2D64 >").append(TextUtils.htmlEncode(text.substring(end_index, end_index + keywordLength))).append("</font>");
            sb.append(TextUtils.htmlEncode(text.substring(end_index + keywordLength, text.length())));

            // Html.fromHtml turns the encoded string back into styled text, so only the font tag
            // acts as markup.
            textView.setText(Html.fromHtml(sb.toString()));
        }
    }
}
