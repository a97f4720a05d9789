package com.tencent.wns.util.crypto;

import android.content.Context;

import java.nio.charset.Charset;

/** Stored tickets of schema versions 9 to 15: keyed by the package name and the account. */
public class UinCryptor extends KeyCryptor {
    public UinCryptor(Context context, String account) {
        super((byte) 0, (context.getPackageName() + "/" + account).getBytes(Charset.forName("UTF-8")));
    }
}
