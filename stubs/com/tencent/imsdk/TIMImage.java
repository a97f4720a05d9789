// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

/** One uploaded size of an image: its address, byte count and pixel size. */
public class TIMImage {
    final String url;
    final long size;
    final long width;
    final long height;

    TIMImage(String url, long size, long width, long height) {
        this.url = url;
        this.size = size;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }
}
