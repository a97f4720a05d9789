// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class TIMImageUploader {
    private static final TIMImageUploader INSTANCE = new TIMImageUploader();

    public static TIMImageUploader getInstance() {
        return INSTANCE;
    }

    /** Writes src to dest as JPEG, level 0 keeping most quality; 0 on success, -1 on failure. */
    public int compressPic(String src, String dest, int level) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            return -1;
        }
        try (FileOutputStream out = new FileOutputStream(dest)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(30, 90 - 15 * level), out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }
}
