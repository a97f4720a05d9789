package com.tencent.wns.util.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/** ZIP (zlib deflate), GZIP and NONE; SNAPPY has no codec here and gives null. */
public final class CompressionFactory {
    public enum METHOD {ZIP, GZIP, SNAPPY, NONE}

    public static Compression create(METHOD method) {
        switch (method) {
            case ZIP:
                return new StreamCompression(false);
            case GZIP:
                return new StreamCompression(true);
            case NONE:
                return new Compression() {
                    public byte[] compress(byte[] data) {
                        return data;
                    }

                    public byte[] decompress(byte[] data) {
                        return data;
                    }
                };
            default:
                return null;
        }
    }

    public static Compression createCompression(METHOD method) {
        return create(method);
    }

    public static Compression getCompression(METHOD method) {
        return create(method);
    }

    private static final class StreamCompression implements Compression {
        private final boolean gzip;

        StreamCompression(boolean gzip) {
            this.gzip = gzip;
        }

        public byte[] compress(byte[] data) {
            if (data == null) return null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                OutputStream os = gzip ? new GZIPOutputStream(bos) : new DeflaterOutputStream(bos);
                os.write(data);
                os.close();
                return bos.toByteArray();
            } catch (Exception e) {
                return null;
            }
        }

        public byte[] decompress(byte[] data) {
            if (data == null) return null;
            try {
                InputStream is = gzip ? new GZIPInputStream(new ByteArrayInputStream(data)) : new InflaterInputStream(new ByteArrayInputStream(data));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                is.close();
                return bos.toByteArray();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
