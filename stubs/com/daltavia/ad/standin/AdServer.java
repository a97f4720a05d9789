/*
 * Stand-in for the ad config server (adcloud, reached through AdUrlBuilder's AD_SERVER setting).
 * An ad service is not rebuilt here: every config request is answered with a channel config that
 * has no ad position, so the app's splash goes on without an ad.
 * Run: java -cp target/classes com.daltavia.ad.standin.AdServer [port]   (default 8091, 127.0.0.1)
 */
package com.daltavia.ad.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class AdServer {
    private final HttpServer server;

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/shuameandroid/adcloud/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "{\"positions\":[]}".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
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

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("ad stand-in on http://127.0.0.1:" + server.getPort());
    }
}
