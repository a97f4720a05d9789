// Stand-in for the WUP attribute map of the maker's JCE library (not served by any registry).
// A named set of values; each value is kept with its type name, so that get() gives back a value of the stored type.
// Encoded with the JCE stand-in as a map: name -> (type name -> value bytes).
package com.qq.jce.wup;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WupAttributes {
    private String encoding = "UTF-8";
    private final HashMap<String, HashMap<String, byte[]>> data = new HashMap<String, HashMap<String, byte[]>>();

    public void setEncodeName(String encoding) {
        this.encoding = encoding;
    }

    public <T> void put(String name, T value) {
        if (name == null || value == null) throw new IllegalArgumentException("put: null name or value");
        JceOutputStream os = new JceOutputStream();
        os.setServerEncoding(encoding);
        os.write(value, 0);
        HashMap<String, byte[]> typed = new HashMap<String, byte[]>(1);
        typed.put(typeName(value), os.toByteArray());
        data.put(name, typed);
    }

    public byte[] encode() {
        JceOutputStream os = new JceOutputStream();
        os.setServerEncoding(encoding);
        os.write(data, 0);
        return os.toByteArray();
    }

    /** Replaces the content with the decoded bytes; null or empty bytes give an empty set. */
    @SuppressWarnings("unchecked")
    public void decode(byte[] bytes) {
        data.clear();
        if (bytes == null || bytes.length == 0) return;
        HashMap<String, byte[]> inner = new HashMap<String, byte[]>();
        inner.put("", new byte[0]);
        HashMap<String, HashMap<String, byte[]>> proto = new HashMap<String, HashMap<String, byte[]>>();
        proto.put("", inner);
        JceInputStream is = new JceInputStream(bytes);
        is.setServerEncoding(encoding);
        Object read = is.read((Object) proto, 0, false);
        if (read != null) data.putAll((Map<String, HashMap<String, byte[]>>) read);
    }

    /** The value stored under the name, of its stored type, or null when there is none. */
    public Object get(String name) {
        HashMap<String, byte[]> typed = data.get(name);
        if (typed == null || typed.isEmpty()) return null;
        Map.Entry<String, byte[]> e = typed.entrySet().iterator().next();
        JceInputStream is = new JceInputStream(e.getValue());
        is.setServerEncoding(encoding);
        return is.read(prototype(e.getKey()), 0, true);
    }

    public boolean containsKey(String name) {
        return data.containsKey(name);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public int size() {
        return data.size();
    }

    public Set<String> getKeySet() {
        return data.keySet();
    }

    private static String typeName(Object v) {
        if (v instanceof byte[]) return "bytes";
        if (v instanceof JceStruct || v instanceof String || v instanceof Number || v instanceof Boolean)
            return v.getClass().getName();
        throw new IllegalArgumentException("unsupported attribute type " + v.getClass().getName());
    }

    private static Object prototype(String type) {
        if ("bytes".equals(type)) return new byte[0];
        if ("java.lang.String".equals(type)) return "";
        if ("java.lang.Integer".equals(type)) return 0;
        if ("java.lang.Long".equals(type)) return 0L;
        if ("java.lang.Short".equals(type)) return (short) 0;
        if ("java.lang.Byte".equals(type)) return (byte) 0;
        if ("java.lang.Boolean".equals(type)) return false;
        if ("java.lang.Float".equals(type)) return 0f;
        if ("java.lang.Double".equals(type)) return 0d;
        try {
            return Class.forName(type).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("unknown attribute type " + type, e);
        }
    }
}
