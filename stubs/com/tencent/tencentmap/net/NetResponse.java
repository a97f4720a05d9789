// Stand-in for the vendor map SDK's HTTP response holder.
package com.tencent.tencentmap.net;

public final class NetResponse {
    public final int statusCode;
    public final byte[] data;

    public NetResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
