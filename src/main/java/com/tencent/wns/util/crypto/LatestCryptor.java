package com.tencent.wns.util.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tencent.base.AppContext;

import java.security.SecureRandom;

/** Stored tickets of the current schema: keyed by a random key made once per install. */
public class LatestCryptor extends KeyCryptor {
    public LatestCryptor() {
        super((byte) 0, installKey());
    }

    private static synchronized byte[] installKey() {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences("wns_ticket_key", Context.MODE_PRIVATE);
        String k = prefs.getString("key", null);
        if (k == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            k = Base64.encodeToString(b, Base64.NO_WRAP);
            prefs.edit().putString("key", k).commit();
        }
        return Base64.decode(k, Base64.NO_WRAP);
    }
}
