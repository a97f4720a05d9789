/*
 * Puts plain text on the system clipboard, using the application context held by StartupGate.
 */
package com.here.chat.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.here.chat.common.support.StartupGate;

/**
 * ClipboardUtil
 */
public final class ClipboardUtil {

    /**
     * 拷贝文本到剪贴板
     *
     * @param text 文本
     */
    public static void copyText(CharSequence text) {
        ClipboardManager clipboardManager = (ClipboardManager) StartupGate.getInstance().context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is only the clip's label; the copied content is the text argument.
        ClipData clipData = ClipData.newPlainText("text", text);
        clipboardManager.setPrimaryClip(clipData);
    }
}
