// Stand-in for the vendor map SDK's network manager: plain HTTP GETs with HttpURLConnection.
package com.tencent.tencentmap.net;

import android.content.Context;

import com.tencent.tencentmap.io.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetManager {
    private static final NetManager INSTANCE = new NetManager();
    private Context context;

    private NetManager() {}

    public static NetManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** GETs the URL; a status other than 200 gives a response with null data. */
    public NetResponse doGet(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return new NetResponse(code, null);
            InputStream in = connection.getInputStream();
            try {
                return new NetResponse(code, FileUtil.readBytes(in));
            } finally {
                FileUtil.closeQuietly(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
