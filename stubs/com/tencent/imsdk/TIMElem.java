// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

/** One part of a message. */
public abstract class TIMElem {
    public abstract TIMElemType getType();

    /** The element as the receiver gets it (local-only data left out). */
    TIMElem forPeer() {
        return this;
    }
}
