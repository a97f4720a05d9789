/*
 * Stand-in for the feedback web service that TucaoActivity opens (string setting feedback_base_url).
 * GET /feedback/<product>/[page]?openid=..&account=..&nickname=..&sign=.. answers an HTML page with
 * a text field whose form posts back to the same address with the user's fields; a POST with text
 * is printed and thanked for, an empty one is refused (400).
 * Run: java -cp target/classes com.here.chat.stub.feedback.FeedbackServer [port]   (default 8094, 127.0.0.1)
 */
package com.here.chat.stub.feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FeedbackServer {
    private final HttpServer server;

    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feedback/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String product = exchange.getRequestURI().getPath().substring("/feedback/".length()).replaceAll("/.*", "");
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    Map<String, String> post = form(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                    String text = post.containsKey("content") ? post.get("content").trim() : "";
                    if (text.isEmpty()) {
                        send(exchange, 400, page("请填写反馈内容", query, exchange));
                        return;
                    }
                    System.out.println("feedback for " + product + " from " + post.get("openid") + ": " + text);
                    send(exchange, 200, "<html><body><p>感谢反馈，" + escape(post.get("nickname")) + "</p></body></html>");
                    return;
                }
                send(exchange, 200, page("", query, exchange));
            }
        });
        server.start();
    }

    private static String page(String error, Map<String, String> query, HttpExchange exchange) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>反馈</title></head><body>"
                + "<form method=\"post\" action=\"" + escape(exchange.getRequestURI().toString()) + "\">");
        for (Map.Entry<String, String> field : query.entrySet()) {
            html.append("<input type=\"hidden\" name=\"").append(escape(field.getKey())).append("\" value=\"")
                    .append(escape(field.getValue())).append("\">");
        }
        return html.append("<p>").append(error).append("</p><textarea name=\"content\"></textarea>"
                + "<button type=\"submit\">提交</button></form></body></html>").toString();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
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
        FeedbackServer server = new FeedbackServer(args.length > 0 ? Integer.parseInt(args[0]) : 8094);
        System.out.println("feedback stand-in on http://127.0.0.1:" + server.getPort() + "/feedback/");
    }
}
