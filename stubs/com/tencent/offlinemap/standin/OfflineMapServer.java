/*
 * Stand-in for the map vendor's offline-map server (setting "offlinemap.cityver.url"). It serves
 * the city packages in one folder, each named <pinyin><version>.zip (e.g. beijing2.zip):
 * GET /sdk_offline_city_ver.json answers the city list that CityVerParser reads (this host, the
 * /offline folder, and per package its pinyin, version, size and md5, computed from the files), and
 * GET /offline/<file name> sends a package.
 * Run: java -cp target/classes com.tencent.offlinemap.standin.OfflineMapServer PORT FOLDER
 *      (binds 127.0.0.1; PORT 0 picks a free one)
 */
package com.tencent.offlinemap.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OfflineMapServer {
    private static final Pattern PACKAGE = Pattern.compile("([a-z]+)(\\d+)\\.zip");
    private final HttpServer server;
    private final File folder;

    public OfflineMapServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk_offline_city_ver.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder json = new StringBuilder("{\"domain\":\"127.0.0.1:" + getPort()
                        + "\",\"domain1\":\"\",\"dirNew\":\"/offline\",\"updateData\":[");
                File[] files = OfflineMapServer.this.folder.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    Matcher name = PACKAGE.matcher(files[i].getName());
                    if (name.matches()) {
                        json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                                .append("{\"pinyin\":\"").append(name.group(1)).append("\",\"ver\":").append(name.group(2))
                                .append(",\"size\":").append(files[i].length()).append(",\"md5\":\"").append(md5(files[i])).append("\"}");
                    }
                }
                send(exchange, "application/json", json.append("]}").toString().getBytes("UTF-8"));
            }
        });
        server.createContext("/offline/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/offline/".length());
                File file = new File(OfflineMapServer.this.folder, name);
                if (!PACKAGE.matcher(name).matches() || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                send(exchange, "application/zip", Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
    }

    private static String md5(File file) throws IOException {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        OfflineMapServer server = new OfflineMapServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("offline-map stand-in on http://127.0.0.1:" + server.getPort() + " serving " + args[1]);
    }
}
