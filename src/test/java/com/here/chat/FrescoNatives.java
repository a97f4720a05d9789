package com.here.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Host's part: Fresco's natives, whose libraries the host can't load, as Java that Robolectric runs in
 * their place (StartApp.Runner registers them for the start, every test and each try).
 * NativeMemoryChunk's memory is plain byte arrays behind made-up addresses; the JPEG transcoder
 * decodes, scales by n/8, turns as asked and encodes again at the quality asked.
 */
public class FrescoNatives {
    static final Class<?>[] SHADOWS = {MemoryChunk.class, JpegTranscoder.class};

    @Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
    public static class MemoryChunk {
        private static final TreeMap<Long, byte[]> blocks = new TreeMap<>();
        private static long next = 1 << 16;

        @Implementation
        protected static synchronized long nativeAllocate(int size) {
            long address = next;
            next += size + 16;
            blocks.put(address, new byte[size]);
            return address;
        }

        @Implementation
        protected static synchronized void nativeFree(long address) {
            blocks.remove(address);
        }

        @Implementation
        protected static void nativeCopyToByteArray(long address, byte[] to, int offset, int count) {
            Map.Entry<Long, byte[]> block = block(address);
            System.arraycopy(block.getValue(), (int) (address - block.getKey()), to, offset, count);
        }

        @Implementation
        protected static void nativeCopyFromByteArray(long address, byte[] from, int offset, int count) {
            Map.Entry<Long, byte[]> block = block(address);
            System.arraycopy(from, offset, block.getValue(), (int) (address - block.getKey()), count);
        }

        @Implementation
        protected static void nativeMemcpy(long to, long from, int count) {
            Map.Entry<Long, byte[]> target = block(to);
            Map.Entry<Long, byte[]> source = block(from);
            System.arraycopy(source.getValue(), (int) (from - source.getKey()),
                    target.getValue(), (int) (to - target.getKey()), count);
        }

        @Implementation
        protected static byte nativeReadByte(long address) {
            Map.Entry<Long, byte[]> block = block(address);
            return block.getValue()[(int) (address - block.getKey())];
        }

        private static synchronized Map.Entry<Long, byte[]> block(long address) {
            Map.Entry<Long, byte[]> block = blocks.floorEntry(address);
            if (block == null || address - block.getKey() > block.getValue().length) {
                throw new IllegalStateException("no memory at " + address);
            }
            return block;
        }
    }

    @Implements(className = "com.facebook.imagepipeline.nativecode.NativeJpegTranscoder", isInAndroidSdk = false)
    public static class JpegTranscoder {
        /** rotationAngle: degrees clockwise; the size is scaled by scaleNumerator / 8. */
        @Implementation
        protected static void nativeTranscodeJpeg(InputStream in, OutputStream out, int rotationAngle,
                                                  int scaleNumerator, int quality) throws IOException {
            Matrix turn = new Matrix();
            turn.postRotate(rotationAngle);
            transcode(in, out, turn, scaleNumerator, quality);
        }

        /** exifOrientation: the EXIF tag's value, 1 to 8 (turns and mirrors). */
        @Implementation
        protected static void nativeTranscodeJpegWithExifOrientation(InputStream in, OutputStream out, int exifOrientation,
                                                                     int scaleNumerator, int quality) throws IOException {
            Matrix turn = new Matrix();
            turn.postRotate(new int[] {0, 0, 0, 180, 180, 90, 90, 270, 270}[exifOrientation]);
            if (exifOrientation == 2 || exifOrientation == 4 || exifOrientation == 5 || exifOrientation == 7) {
                turn.postScale(-1, 1);
            }
            transcode(in, out, turn, scaleNumerator, quality);
        }

        private static void transcode(InputStream in, OutputStream out, Matrix turn, int scaleNumerator, int quality) throws IOException {
            Bitmap decoded = BitmapFactory.decodeStream(in);
            if (decoded == null) {
                throw new IOException("not a JPEG");
            }
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, decoded.getWidth() * scaleNumerator / 8),
                    Math.max(1, decoded.getHeight() * scaleNumerator / 8), true);
            Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), turn, true)
                    .compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
