/*
 * Encodes and decodes Jce structures with UTF-8 strings, keeping the last encoding error in a
 * class-wide field that callers read and clear with takeLastError.
 */
package com.tencent.wns.util;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.OnIllegalArgumentException;
import com.tencent.wns.log.WnsLogger;

import java.nio.ByteBuffer;

public class WupCodec {
    private static String lastError = null;

    public static byte[] encode(JceStruct wFV) {

        JceOutputStream _os = new JceOutputStream();
        _os.setServerEncoding("UTF-8");

        try {
            // If installing the handler fails, the trace is printed and encoding still proceeds
            // without it.
            _os.setExceptionHandler(new OnIllegalArgumentException() {

                @Override
                public void onException(IllegalArgumentException e, ByteBuffer bs, int oldLen, int newLen) {
                    WnsLogger.warn("WUPTOOL", "IllegalArgumentException bs = " + bs + " oldLen = " + oldLen
                            + " newLen = " + newLen, e);
                    // lastError is written and read only under the class lock, as takeLastError
                    // does.
                    synchronized (WupCodec.class) {
                        lastError = " IllegalArgumentException bs = " + bs + " oldLen = " + oldLen + " newLen = "
                                + newLen;
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
        wFV.writeTo(_os);
        byte[] bsRet = _os.toByteArray();

        return bsRet;
    }

    /**
     * Returns null for null or empty data and for any failure, including a class without an
     * accessible no-argument constructor; failures are logged with the class's simple name.
     */
    public static <T extends JceStruct> T decode(Class<T> cls, byte[] data) {
        if ((data != null) && (data.length > 0)) {
            try {
                T wFV = cls.newInstance();
                JceInputStream _is = new JceInputStream(data);
                _is.setServerEncoding("UTF-8");
                wFV.readFrom(_is);
                return wFV;
            } catch (Exception e) {
                WnsLogger.error("WupTool", "decodeWup error, class[" + cls.getSimpleName() + "], err : "
                        + e.getMessage());
            }
        }
        return null;
    }

    static public String takeLastError() {
        synchronized (WupCodec.class) {
            String error = lastError;
            lastError = null;
            // Returns a single space, not null, when no error is pending, and each error is
            // returned only once.
            return error == null ? " " : error;
        }
    }

}
