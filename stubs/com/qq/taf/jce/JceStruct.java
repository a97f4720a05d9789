// Stand-in for the JCE serialisation library's struct base (the maker's JCE library is not served by any registry).
package com.qq.taf.jce;

import java.io.Serializable;

/** A struct that writes its fields under numbered tags and reads them back in ascending tag order. */
public abstract class JceStruct implements Serializable {

    public abstract void writeTo(JceOutputStream os);

    public abstract void readFrom(JceInputStream is);

    /** A fresh instance used when a struct is read through a prototype; null means "by reflection". */
    public JceStruct newInit() {
        return null;
    }

    /** Appends a readable form of the struct, used in error logs. */
    public void display(StringBuilder sb, int level) {
        sb.append(getClass().getSimpleName()).append(':');
        for (java.lang.reflect.Field f : getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            try {
                Object v = f.get(this);
                sb.append(' ').append(f.getName()).append('=')
                        .append(v instanceof byte[] ? ((byte[]) v).length + " bytes" : String.valueOf(v));
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
