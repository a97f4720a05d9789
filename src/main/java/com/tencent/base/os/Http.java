package com.tencent.base.os;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/** A plain blocking HTTP call, direct or through the system's HTTP proxy. */
public final class Http {

    public enum HttpProxyMode {NeverTry, Direct, ViaProxy}

    /** The system HTTP proxy (http.proxyHost / http.proxyPort), if any. */
    public static final class HttpProxy {
        public static final HttpProxy current = new HttpProxy();

        public String getHost() {
            return System.getProperty("http.proxyHost");
        }

        public int getPort() {
            try {
                return Integer.parseInt(System.getProperty("http.proxyPort", "80"));
            } catch (NumberFormatException e) {
                return 80;
            }
        }
    }

    /** Marker for "use the system proxy". */
    public static final class DefaultProxy {
        public static final DefaultProxy INSTANCE = new DefaultProxy();

        Proxy toProxy() {
            String host = HttpProxy.current.getHost();
            return host == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, HttpProxy.current.getPort()));
        }
    }

    public static final class Result {
        public final int code;
        public final byte[] body;

        Result(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Sends the request; null when it could not be made. The last argument is unused headers. */
    public static Result request(String url, String method, byte[] body, boolean useCaches, DefaultProxy proxy, Object headers) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy.toProxy()));
            conn.setRequestMethod(method);
            conn.setUseCaches(useCaches);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
            }
            return new Result(code, out.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static boolean isSuccess(Result r) {
        return r != null && r.code >= 200 && r.code < 300;
    }
}
