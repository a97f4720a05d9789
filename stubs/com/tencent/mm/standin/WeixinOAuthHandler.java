// Stand-in for WeChat's OAuth server (it can't be had), mounted on the API stand-in's HTTP server where the
// app's weixin_api_base_url points. The WeChat app stand-in (WXAPIFactory) asks it for a code for its user;
// the app then trades the code for a token (oauth2/access_token), renews it (oauth2/refresh_token) and reads
// the user (userinfo). Codes, tokens and open ids are made here and kept in memory.
package com.tencent.mm.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class WeixinOAuthHandler implements HttpHandler {
    static final long CODE_TTL_MS = 5 * 60 * 1000L;
    static final long TOKEN_SECONDS = 7200;

    private static final class Grant {
        final String openId;
        final String unionId;
        final long expireAt;

        Grant(String openId, String unionId, long expireAt) {
            this.openId = openId;
            this.unionId = unionId;
            this.expireAt = expireAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();

    /** Serves the WeChat OAuth routes on http's root, beside what else it serves. */
    public static void mount(HttpServer http) {
        WeixinOAuthHandler handler = new WeixinOAuthHandler();
        http.createContext("/connect/oauth2/authorize", handler);
        http.createContext("/oauth2/", handler);
        http.createContext("/userinfo", handler);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        JsonObject reply;
        synchronized (this) {
            if (path.equals("/connect/oauth2/authorize")) {
                reply = authorize(q);
            } else if (path.equals("/oauth2/access_token")) {
                Grant g = take(codes, q.get("code"));
                reply = g == null || !"authorization_code".equals(q.get("grant_type")) || empty(q.get("appid"))
                        ? error(40029, "invalid code") : token(g, token());
            } else if (path.equals("/oauth2/refresh_token")) {
                Grant g = refreshTokens.get(q.get("refresh_token"));
                reply = g == null || !"refresh_token".equals(q.get("grant_type"))
                        ? error(40030, "invalid refresh_token") : token(g, q.get("refresh_token"));
            } else if (path.equals("/userinfo")) {
                Grant g = accessTokens.get(q.get("access_token"));
                reply = g == null || g.expireAt <= System.currentTimeMillis() || !g.openId.equals(q.get("openid"))
                        ? error(40001, "invalid access_token") : userInfo(g);
            } else {
                reply = error(404, "no such route");
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply.has("errcode") ? 400 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A one-time code for the asking app's open id of the WeChat user. */
    private JsonObject authorize(Map<String, String> q) {
        String app = q.get("appid");
        String user = q.get("user");
        if (empty(app) || empty(user)) {
            return error(10003, "appid and user needed");
        }
        String code = token();
        codes.put(code, new Grant(md5(app + ":" + user), md5("union:" + user), System.currentTimeMillis() + CODE_TTL_MS));
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("state", q.get("state"));
        return o;
    }

    private JsonObject token(Grant g, String refreshToken) {
        String access = token();
        accessTokens.put(access, new Grant(g.openId, g.unionId, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        refreshTokens.put(refreshToken, g);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("refresh_token", refreshToken);
        o.addProperty("openid", g.openId);
        o.addProperty("scope", "snsapi_userinfo");
        o.addProperty("unionid", g.unionId);
        return o;
    }

    private static JsonObject userInfo(Grant g) {
        JsonObject o = new JsonObject();
        o.addProperty("openid", g.openId);
        o.addProperty("nickname", "微信用户" + g.openId.substring(g.openId.length() - 4));
        o.addProperty("sex", 0);
        o.addProperty("headimgurl", "");
        o.addProperty("unionid", g.unionId);
        return o;
    }

    private static Grant take(Map<String, Grant> grants, String key) {
        Grant g = key == null ? null : grants.remove(key);
        return g == null || g.expireAt <= System.currentTimeMillis() ? null : g;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", message);
        return o;
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
