/*
 * Stand-in for the self-update server that UpdateChecker asks (manifest setting UPDATE_SERVER /
 * UPDATE_TEST_SERVER). It serves one APK file that it is given, with that version's name, code,
 * description and forced flag: GET /update?package=..&version_code=N answers the XML that
 * UpdateInfoParser reads (updatable = the served version code is above N; md5 of the file; url of
 * the file here), and GET /apk/<file name> sends the file (in chunks, with no length, once
 * streamed is set).
 * Run: java -cp target/classes com.melrelor.checkupdate.standin.UpdateServer PORT APK VERSION_NAME
 *      VERSION_CODE [DESCRIPTION] [FORCED]          (binds 127.0.0.1; PORT 0 picks a free one)
 */
package com.melrelor.checkupdate.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;

public final class UpdateServer {
    private final HttpServer server;
    private final File apk;
    private final String versionName;
    private final int versionCode;
    private final String description;
    private final boolean forced;
    public volatile boolean streamed;

    public UpdateServer(int port, File apk, String versionName, int versionCode, String description,
                        boolean forced) throws IOException {
        this.apk = apk;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.description = description;
        this.forced = forced;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String clientCode = query(exchange, "version_code");
                boolean updatable = clientCode == null || versionCode > Integer.parseInt(clientCode);
                String url = "http://127.0.0.1:" + getPort() + "/apk/" + UpdateServer.this.apk.getName();
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><update>"
                        + "<updatable>" + updatable + "</updatable>"
                        + "<version>" + escape(UpdateServer.this.versionName) + "</version>"
                        + "<version_code>" + UpdateServer.this.versionCode + "</version_code>"
                        + "<description>" + escape(UpdateServer.this.description) + "</description>"
                        + "<forced>" + UpdateServer.this.forced + "</forced>"
                        + "<md5>" + md5(UpdateServer.this.apk) + "</md5>"
                        + "<url>" + escape(url) + "</url></update>";
                send(exchange, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
            }
        });
        server.createContext("/apk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestURI().getPath().equals("/apk/" + UpdateServer.this.apk.getName())) {
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                send(exchange, 200, "application/vnd.android.package-archive", readAll(UpdateServer.this.apk), streamed);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        send(exchange, code, type, body, false);
    }

    /** Chunked: no length is sent, and the body ends with the stream. */
    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean chunked) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, chunked ? 0 : body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) != -1; ) {
                off += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(readAll(file))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), args[2],
                Integer.parseInt(args[3]), args.length > 4 ? args[4] : "", args.length > 5 && Boolean.parseBoolean(args[5]));
        System.out.println("update stand-in on http://127.0.0.1:" + server.getPort() + "/update");
    }
}
