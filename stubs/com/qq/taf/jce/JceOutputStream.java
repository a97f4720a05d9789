// Stand-in for the JCE serialisation library's writer (the maker's JCE library is not served by any registry).
// Encoding written for this project: each field is a head (tag byte, type byte) and a value; numbers are big-endian;
// strings, byte arrays, lists and maps carry an int length; a struct ends with a STRUCT_END head.
package com.qq.taf.jce;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

public class JceOutputStream {
    static final byte INT8 = 0, INT16 = 1, INT32 = 2, INT64 = 3, FLOAT = 4, DOUBLE = 5,
            STRING = 6, BYTES = 7, LIST = 8, MAP = 9, STRUCT_BEGIN = 10, STRUCT_END = 11;

    private ByteBuffer bs;
    private String encoding = "UTF-8";
    private OnIllegalArgumentException handler;

    public JceOutputStream() {
        bs = ByteBuffer.allocate(128);
    }

    public int setServerEncoding(String encoding) {
        this.encoding = encoding;
        return 0;
    }

    public void setExceptionHandler(OnIllegalArgumentException handler) {
        this.handler = handler;
    }

    public byte[] toByteArray() {
        byte[] out = new byte[bs.position()];
        System.arraycopy(bs.array(), 0, out, 0, out.length);
        return out;
    }

    private void reserve(int len) {
        if (bs.remaining() >= len) return;
        int oldLen = bs.capacity();
        int newLen = (bs.position() + len) * 2;
        try {
            ByteBuffer grown = ByteBuffer.allocate(newLen);
            grown.put(bs.array(), 0, bs.position());
            bs = grown;
        } catch (IllegalArgumentException e) {
            if (handler != null) handler.onException(e, bs, oldLen, newLen);
            throw e;
        }
    }

    private void head(byte type, int tag) {
        if (tag < 0 || tag > 255) throw new IllegalArgumentException("tag out of range: " + tag);
        reserve(2);
        bs.put((byte) tag).put(type);
    }

    public void write(boolean v, int tag) {
        write((byte) (v ? 1 : 0), tag);
    }

    public void write(byte v, int tag) {
        head(INT8, tag);
        reserve(1);
        bs.put(v);
    }

    public void write(short v, int tag) {
        head(INT16, tag);
        reserve(2);
        bs.putShort(v);
    }

    public void write(int v, int tag) {
        head(INT32, tag);
        reserve(4);
        bs.putInt(v);
    }

    public void write(long v, int tag) {
        head(INT64, tag);
        reserve(8);
        bs.putLong(v);
    }

    public void write(float v, int tag) {
        head(FLOAT, tag);
        reserve(4);
        bs.putFloat(v);
    }

    public void write(double v, int tag) {
        head(DOUBLE, tag);
        reserve(8);
        bs.putDouble(v);
    }

    public void write(String v, int tag) {
        byte[] b = v.getBytes(Charset.forName(encoding));
        head(STRING, tag);
        reserve(4 + b.length);
        bs.putInt(b.length).put(b);
    }

    public void write(byte[] v, int tag) {
        head(BYTES, tag);
        reserve(4 + v.length);
        bs.putInt(v.length).put(v);
    }

    public void write(JceStruct v, int tag) {
        head(STRUCT_BEGIN, tag);
        v.writeTo(this);
        head(STRUCT_END, 0);
    }

    public <T> void write(Collection<T> v, int tag) {
        head(LIST, tag);
        reserve(4);
        bs.putInt(v.size());
        for (T item : v) write(item, 0);
    }

    public <K, V> void write(Map<K, V> v, int tag) {
        head(MAP, tag);
        reserve(4);
        bs.putInt(v.size());
        for (Map.Entry<K, V> e : v.entrySet()) {
            write(e.getKey(), 0);
            write(e.getValue(), 1);
        }
    }

    /** Writes a value of any supported type; used for list elements and map entries. */
    public void write(Object v, int tag) {
        if (v instanceof Byte) write(((Byte) v).byteValue(), tag);
        else if (v instanceof Boolean) write(((Boolean) v).booleanValue(), tag);
        else if (v instanceof Short) write(((Short) v).shortValue(), tag);
        else if (v instanceof Integer) write(((Integer) v).intValue(), tag);
        else if (v instanceof Long) write(((Long) v).longValue(), tag);
        else if (v instanceof Float) write(((Float) v).floatValue(), tag);
        else if (v instanceof Double) write(((Double) v).doubleValue(), tag);
        else if (v instanceof String) write((String) v, tag);
        else if (v instanceof byte[]) write((byte[]) v, tag);
        else if (v instanceof JceStruct) write((JceStruct) v, tag);
        else if (v instanceof Collection) write((Collection<?>) v, tag);
        else if (v instanceof Map) write((Map<?, ?>) v, tag);
        else throw new IllegalArgumentException("cannot write " + (v == null ? "null" : v.getClass().getName()));
    }
}
