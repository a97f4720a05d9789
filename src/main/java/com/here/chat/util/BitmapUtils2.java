/*
 * Deletes files by path and decodes image files into bitmaps shrunk toward a target size.
 * decodeSampledBitmap first reads only the image bounds, then picks a sample factor from them,
 * then decodes the pixels with the same options object.
 */
package com.here.chat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.lang.ref.WeakReference;

public final class BitmapUtils2 {

    /**
     * A missing file is skipped silently, and the result of delete is not checked.
     */
    public static void deleteFile(String fileName) {
        final File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    public final static Bitmap decodeSampledBitmap(final String pathName, final int targetWidth, final int targetHeight) {
        final int MAX_INSAMPLE_SIZE = 4;// 最大inSampleSize
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeFile(pathName, options);
            final int outOrgWidth = options.outWidth;
            final int outOrgHeight = options.outHeight;
            float ratioWidth = 0.0f;
            float ratioHeight = 0.0f;
            // When the image already fits, both ratios stay 0 and inSampleSize becomes 0, which
            // BitmapFactory treats as 1, meaning no downsampling.
            final boolean isOrgSizeLargeThanTarget = (outOrgWidth > targetWidth) || (outOrgHeight > targetHeight);
            if (isOrgSizeLargeThanTarget) {// 原始宽度或高度任意一个大于目标宽度或目标高度，才计算
                ratioWidth = (float) outOrgWidth / targetWidth;
                ratioHeight = (float) outOrgHeight / targetHeight;
            }
            options.inJustDecodeBounds = false;
            // Example: a 2000x1500 file with a 400x400 target gives ratios 5.0 and 3.75, truncated
            // max 5, capped at 4; the decoder rounds other values down to a power of two, so 3
            // acts as 2.
            int factor = (int) Math.max(ratioWidth, ratioHeight);
            int inSampleSize = factor > MAX_INSAMPLE_SIZE ? MAX_INSAMPLE_SIZE : factor;
            options.inSampleSize = inSampleSize;
            WeakReference<Bitmap> reference = new WeakReference<Bitmap>(BitmapFactory.decodeFile(pathName, options));
            // When decoding fails, the reference holds null and this line throws; the catch logs
            // it and the method returns null.
            bitmap = Bitmap.createBitmap(reference.get(), 0, 0, reference.get().getWidth(), reference.get().getHeight(), null, true);
            if (null == bitmap) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }
}
