/*
 * Stand-in for the ad config server (adcloud, reached through AdUrlBuilder's AD_SERVER setting).
 * An ad service is not rebuilt here: it serves the ad it is started with. Given an image file and
 * position names, each config request is answered with those positions enabled at once (delay 0),
 * each showing that image, which GET /image/<file name> sends; given none, the channel config has
 * no ad position, so the app's splash goes on without an ad.
 * Run: java -cp target/classes com.daltavia.ad.standin.AdServer [port [image position...]]
 *      (default 8091, 127.0.0.1; e.g. 8091 ad.png startup)
 */
package com.daltavia.ad.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public final class AdServer {
    private final HttpServer server;

    public AdServer(int port) throws IOException {
        this(port, null);
    }

    public AdServer(int port, final File image, final String... positions) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/shuameandroid/adcloud/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder json = new StringBuilder("{\"positions\":[");
                for (int i = 0; image != null && i < positions.length; i++) {
                    json.append(i > 0 ? "," : "").append("{\"name\":\"").append(positions[i])
                            .append("\",\"delay\":0,\"enabled\":true,\"source\":{\"closeBtn\":false,\"imageUrl\":\"http://127.0.0.1:")
                            .append(getPort()).append("/image/").append(image.getName()).append("\"}}");
                }
                send(exchange, "application/json", json.append("]}").toString().getBytes("UTF-8"));
            }
        });
        server.createContext("/image/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (image == null || !exchange.getRequestURI().getPath().equals("/image/" + image.getName())) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                send(exchange, "image/" + image.getName().replaceAll(".*\\.", ""), Files.readAllBytes(image.toPath()));
            }
        });
        server.start();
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
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                args.length > 1 ? new File(args[1]) : null,
                args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0]);
        System.out.println("ad stand-in on http://127.0.0.1:" + server.getPort());
    }
}
