// Stand-in for the JCE serialisation library's growth-failure callback (the maker's JCE library is not served by any registry).
package com.qq.taf.jce;

import java.nio.ByteBuffer;

/** Told when the output buffer cannot grow to the size that a write needs. */
public interface OnIllegalArgumentException {
    void onException(IllegalArgumentException e, ByteBuffer bs, int oldLen, int newLen);
}
