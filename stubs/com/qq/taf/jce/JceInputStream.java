// Stand-in for the JCE serialisation library's reader (the maker's JCE library is not served by any registry).
// Reads the encoding that JceOutputStream writes. Fields are read in ascending tag order: a field with a lower tag
// than the one asked for is skipped, and a higher tag or the struct's end means the asked-for field is absent.
package com.qq.taf.jce;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.qq.taf.jce.JceOutputStream.*;

public class JceInputStream {
    private final byte[] buf;
    private int pos;
    private String encoding = "UTF-8";

    public JceInputStream(byte[] data) {
        this.buf = data == null ? new byte[0] : data;
    }

    public int setServerEncoding(String encoding) {
        this.encoding = encoding;
        return 0;
    }

    /** Moves to the field with the tag and returns its type, or -1 when it is absent (or throws when required). */
    private int seek(int tag, boolean required) {
        while (pos + 2 <= buf.length) {
            int t = buf[pos] & 0xff;
            byte type = buf[pos + 1];
            if (type == STRUCT_END || t > tag) break;
            pos += 2;
            if (t == tag) return type;
            skip(type);
        }
        if (required) throw new JceDecodeException("required tag " + tag + " not found");
        return -1;
    }

    private int readInt() {
        need(4);
        int v = ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
        pos += 4;
        return v;
    }

    private long readLong() {
        long hi = readInt() & 0xffffffffL;
        return (hi << 32) | (readInt() & 0xffffffffL);
    }

    private void need(int n) {
        if (n < 0 || pos + n > buf.length) throw new JceDecodeException("truncated data at " + pos);
    }

    private void skip(int type) {
        switch (type) {
            case INT8: need(1); pos += 1; break;
            case INT16: need(2); pos += 2; break;
            case INT32: case FLOAT: need(4); pos += 4; break;
            case INT64: case DOUBLE: need(8); pos += 8; break;
            case STRING: case BYTES: { int n = readInt(); need(n); pos += n; break; }
            case LIST: { int n = readInt(); for (int i = 0; i < n; i++) skipField(); break; }
            case MAP: { int n = readInt(); for (int i = 0; i < 2 * n; i++) skipField(); break; }
            case STRUCT_BEGIN: skipToStructEnd(); break;
            default: throw new JceDecodeException("unknown type " + type + " at " + pos);
        }
    }

    private void skipField() {
        need(2);
        byte type = buf[pos + 1];
        pos += 2;
        skip(type);
    }

    private void skipToStructEnd() {
        while (true) {
            need(2);
            byte type = buf[pos + 1];
            pos += 2;
            if (type == STRUCT_END) return;
            skip(type);
        }
    }

    private long integral(int type) {
        switch (type) {
            case INT8: need(1); return buf[pos++];
            case INT16: need(2); { short v = (short) (((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff)); pos += 2; return v; }
            case INT32: return readInt();
            case INT64: return readLong();
            default: throw new JceDecodeException("type " + type + " is not a number");
        }
    }

    public boolean read(boolean b, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? b : integral(type) != 0;
    }

    public byte read(byte b, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? b : (byte) integral(type);
    }

    public short read(short s, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? s : (short) integral(type);
    }

    public int read(int i, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? i : (int) integral(type);
    }

    public long read(long l, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? l : integral(type);
    }

    public float read(float f, int tag, boolean required) {
        int type = seek(tag, required);
        if (type < 0) return f;
        if (type == FLOAT) return Float.intBitsToFloat(readInt());
        if (type == DOUBLE) return (float) Double.longBitsToDouble(readLong());
        return integral(type);
    }

    public double read(double d, int tag, boolean required) {
        int type = seek(tag, required);
        if (type < 0) return d;
        if (type == FLOAT) return Float.intBitsToFloat(readInt());
        if (type == DOUBLE) return Double.longBitsToDouble(readLong());
        return integral(type);
    }

    private byte[] rawBytes(int type, int wanted) {
        if (type != wanted) throw new JceDecodeException("type " + type + " found, " + wanted + " expected");
        int n = readInt();
        need(n);
        byte[] out = new byte[n];
        System.arraycopy(buf, pos, out, 0, n);
        pos += n;
        return out;
    }

    /** Returns null when the tag is absent. */
    public String readString(int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? null : new String(rawBytes(type, STRING), Charset.forName(encoding));
    }

    public String read(String s, int tag, boolean required) {
        String v = readString(tag, required);
        return v == null ? s : v;
    }

    /** The array is only a type prototype: an absent tag gives null. */
    public byte[] read(byte[] proto, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? null : rawBytes(type, BYTES);
    }

    /** Reads a struct of the prototype's class into a new instance; an absent tag gives null. */
    public JceStruct read(JceStruct proto, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? null : struct(type, proto);
    }

    private JceStruct struct(int type, JceStruct proto) {
        if (type != STRUCT_BEGIN) throw new JceDecodeException("type " + type + " is not a struct");
        JceStruct s = proto.newInit();
        if (s == null) {
            try {
                s = proto.getClass().newInstance();
            } catch (Exception e) {
                throw new JceDecodeException("cannot create " + proto.getClass().getName() + ": " + e);
            }
        }
        s.readFrom(this);
        skipToStructEnd();
        return s;
    }

    /** Reads a value shaped like the prototype (boxed number, String, byte[], struct, list or map); absent gives null. */
    public Object read(Object proto, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? null : value(type, proto);
    }

    private Object value(int type, Object proto) {
        if (proto instanceof JceStruct) return struct(type, (JceStruct) proto);
        if (proto instanceof byte[]) return rawBytes(type, BYTES);
        if (proto instanceof String) return new String(rawBytes(type, STRING), Charset.forName(encoding));
        if (proto instanceof Boolean) return integral(type) != 0;
        if (proto instanceof Byte) return (byte) integral(type);
        if (proto instanceof Short) return (short) integral(type);
        if (proto instanceof Integer) return (int) integral(type);
        if (proto instanceof Long) return integral(type);
        if (proto instanceof Float || proto instanceof Double) {
            double d = type == FLOAT ? Float.intBitsToFloat(readInt()) : type == DOUBLE ? Double.longBitsToDouble(readLong()) : integral(type);
            return proto instanceof Float ? (Object) (float) d : (Object) d;
        }
        if (proto instanceof List) {
            if (type != LIST) throw new JceDecodeException("type " + type + " is not a list");
            List<?> p = (List<?>) proto;
            Object elem = p.isEmpty() ? null : p.get(0);
            int n = readInt();
            ArrayList<Object> out = new ArrayList<Object>(Math.max(0, Math.min(n, 1024)));
            for (int i = 0; i < n; i++) out.add(element(elem));
            return out;
        }
        if (proto instanceof Map) {
            if (type != MAP) throw new JceDecodeException("type " + type + " is not a map");
            Map<?, ?> p = (Map<?, ?>) proto;
            Map.Entry<?, ?> e = p.isEmpty() ? null : p.entrySet().iterator().next();
            int n = readInt();
            HashMap<Object, Object> out = new HashMap<Object, Object>();
            for (int i = 0; i < n; i++) {
                Object k = element(e == null ? null : e.getKey());
                out.put(k, element(e == null ? null : e.getValue()));
            }
            return out;
        }
        throw new JceDecodeException("unsupported prototype " + (proto == null ? "null" : proto.getClass().getName()));
    }

    /** One list element or map key/value: a head with tag 0 or 1, then the value. */
    private Object element(Object proto) {
        need(2);
        byte type = buf[pos + 1];
        pos += 2;
        if (proto != null) return value(type, proto);
        switch (type) {
            case INT8: return (byte) integral(type);
            case INT16: return (short) integral(type);
            case INT32: return (int) integral(type);
            case INT64: return integral(type);
            case FLOAT: return Float.intBitsToFloat(readInt());
            case DOUBLE: return Double.longBitsToDouble(readLong());
            case STRING: return new String(rawBytes(type, STRING), Charset.forName(encoding));
            case BYTES: return rawBytes(type, BYTES);
            default: throw new JceDecodeException("no prototype for type " + type);
        }
    }
}
