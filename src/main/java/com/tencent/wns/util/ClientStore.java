/*
 * Reads a Client deserialized from a file whose path is the app files directory path with
 * wnsInfo.txt appended; any exception, including a missing file, is printed and null is returned.
 */
package com.tencent.wns.util;

import android.content.Context;

import com.tencent.wns.data.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public final class ClientStore {
    public static Client readClient(final Context context) {
        Client client = null;
        try {
            File fp = context.getFilesDir();
            ObjectInputStream s = new ObjectInputStream(new FileInputStream(fp.getAbsolutePath() + "wnsInfo.txt"));
            client = (Client) s.readObject();
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return client;
    }
}
