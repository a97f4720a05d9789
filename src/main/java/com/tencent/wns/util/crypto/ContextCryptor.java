package com.tencent.wns.util.crypto;

import android.content.Context;

import java.nio.charset.Charset;

/** Stored tickets of schema version 8: keyed by the package name. */
public class ContextCryptor extends KeyCryptor {
    public ContextCryptor(Context context) {
        super((byte) 0, context.getPackageName().getBytes(Charset.forName("UTF-8")));
    }
}
