// Stand-in for the app's own API server (it can't be had): a loopback HTTP server with in-memory state.
package com.here.chat.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Converter;

/**
 * Serves the method + path pairs of the app's ApiService under one base path, replying with the
 * envelope {timestamp, status, message, data} and a Content-Length on every reply. Requests that the WNS
 * access stand-in hands on (marked with WNS_TRANSFER) are answered in plain JSON; the others came through the
 * direct Retrofit path, whose bodies the app's own GsonConverterFactory encodes, so they are read and
 * answered with that same converter. Errors are plain JSON with a non-2xx status.
 * Start: java -cp CLASSPATH com.here.chat.stub.server.ApiServer [port] [basePath]
 */
public final class ApiServer {
    static final Logger LOG = Logger.getLogger("ApiServer");
    static final String JSON_TYPE = "application/json;charset=UTF-8";
    /** The header that the WNS access stand-in adds to the calls it hands on. */
    public static final String WNS_TRANSFER = "X-Wns-Transfer";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final String base;
    private final Converter.Factory codec;
    final ApiRoutes routes;
    private final ReverseGeocoder geocoder = new ReverseGeocoder();

    public ApiServer(int port, String basePath) throws IOException {
        base = basePath.endsWith("/") ? basePath : basePath + "/";
        codec = appCodec();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        routes = new ApiRoutes(this);
        // the geocoder's places for the start, beside this class
        try (InputStream places = ApiServer.class.getResourceAsStream("places.tsv")) {
            if (places != null) geocoder.load(places);
        }
        http.createContext("/", this::handle);
        com.tencent.mm.standin.WeixinOAuthHandler.mount(http); // weixin_api_base_url points here too
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        LOG.info("API stand-in on " + getBaseUrl() + (codec == null ? " (no app converter: plain JSON only)" : ""));
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("api.port", "8080"));
        new ApiServer(port, args.length > 1 ? args[1] : System.getProperty("api.base", "/"));
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Takes (and clears) the WnsPushBean JSON messages queued for uid, oldest first. */
    public List<String> takePushes(String uid) {
        return routes.takePushes(uid);
    }

    /** The uid that bound this WNS wid through wns/wid, or null. */
    public String uidOfWid(String wid) {
        return routes.uidOfWid(wid);
    }

    /** The last SMS code the server sent to this phone number (what the phone would show), or null. */
    public String smsInbox(String phone) {
        return routes.smsInbox(phone);
    }

    /**
     * A place that the map API's geocoder names: a point within south..north, west..east gets these names
     * (street may be empty); a place given later is taken before those given earlier.
     */
    public void addPlace(String nation, String province, String city, String district, String street,
                         double south, double west, double north, double east) {
        geocoder.addPlace(nation, province, city, district, street, south, west, north, east);
    }

    /** The app's converter factory for the direct path, when the app's classes are on the class path. */
    private static Converter.Factory appCodec() {
        try {
            Class<?> companion = Class.forName("com.here.chat.common.network.GsonConverterFactory$Companion");
            Object instance = Class.forName("com.here.chat.common.network.GsonConverterFactory").getField("Companion").get(null);
            return (Converter.Factory) companion.getMethod("create").invoke(instance);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** A request body: plain JSON, or else the direct path's encoding. */
    JsonElement decode(byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonElement plain = null;
        try {
            plain = com.google.gson.JsonParser.parseString(text);
        } catch (RuntimeException notJson) {
            // the direct path's encoding
        }
        if (plain != null && (plain.isJsonObject() || plain.isJsonArray())) {
            return plain;
        }
        if (codec == null) {
            throw new ApiRoutes.ApiError(400, 400000, "body is not JSON");
        }
        @SuppressWarnings("unchecked")
        Converter<ResponseBody, JsonElement> c = (Converter<ResponseBody, JsonElement>)
                codec.responseBodyConverter(JsonElement.class, new Annotation[0], null);
        JsonElement json = c.convert(ResponseBody.create(null, body));
        return json == null ? new JsonObject() : json;
    }

    private byte[] encodeDirect(JsonElement json) throws IOException {
        @SuppressWarnings("unchecked")
        Converter<JsonElement, RequestBody> c = (Converter<JsonElement, RequestBody>)
                codec.requestBodyConverter(JsonElement.class, new Annotation[0], new Annotation[0], null);
        Buffer buffer = new Buffer();
        c.convert(json).writeTo(buffer);
        return buffer.readByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        ApiRoutes.Reply reply;
        boolean direct = ex.getRequestHeaders().getFirst(WNS_TRANSFER) == null;
        try {
            String path = ex.getRequestURI().getPath();
            String rel = path.startsWith(base) ? path.substring(base.length()) : path.replaceFirst("^/+", "");
            byte[] body = readAll(ex.getRequestBody());
            if (rel.matches("ws/geocoder/v1/?")) {
                // the map API's base URL points here too
                reply = geocoder.reply(ex.getRequestURI().getRawQuery());
            } else {
                reply = routes.handle(new ApiRoutes.Request(ex.getRequestMethod(), rel, ex.getRequestHeaders(), body));
            }
        } catch (ApiRoutes.ApiError e) {
            reply = ApiRoutes.Reply.error(e);
        } catch (Exception e) {
            LOG.warning("failed " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            reply = ApiRoutes.Reply.error(new ApiRoutes.ApiError(500, 500, String.valueOf(e)));
        }
        byte[] bytes;
        String type = JSON_TYPE;
        if (reply.raw != null) {
            bytes = reply.raw;
            type = reply.rawType;
        } else if (reply.http == 200 && direct && codec != null) {
            bytes = encodeDirect(reply.json);
            type = "application/json; charset=UTF-8";
        } else {
            bytes = GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (reply.authorization != null) {
            ex.getResponseHeaders().set("Authorization", reply.authorization);
        }
        ex.sendResponseHeaders(reply.http, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
