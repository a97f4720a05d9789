// Stand-in for the JCE serialisation library's decode error (the maker's JCE library is not served by any registry).
package com.qq.taf.jce;

/** A required tag is missing, or a field does not hold the type that the reader asks for. */
public class JceDecodeException extends RuntimeException {
    public JceDecodeException(String msg) {
        super(msg);
    }
}
