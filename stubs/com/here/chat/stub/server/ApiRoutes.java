// Stand-in for the app's own API server (it can't be had): the routes and the in-memory state they keep.
package com.here.chat.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accounts, relations, locations, share links, guard, privacy timers, config, IM signatures, push
 * tokens and WNS wids, all computed from the requests. Pushes for the WNS access server are queued per
 * uid as WnsPushBean JSON; messages between users go to the IM stand-in's entry point.
 */
final class ApiRoutes {
    static final int OK = 200;
    static final int USER_NOT_EXIST = 1001;
    static final int AUTH_FAIL = 1002;
    static final int CAPTCHA_EXPIRED = 1003;
    static final int PHONE_TAKEN = 1004;
    /** A wrong SMS code: 400 with the reason as plain text and no envelope, which the code screen reads as a wrong code. */
    static final int CAPTCHA_WRONG = 0;
    static final int INVALID_SHARE_TIME = 1201;
    static final int EMERGENCY_CONTACT_ERROR = 1301;
    static final int OVER_GUARD_NUMBER = 1302;
    static final int ALREADY_IN_GUARD = 1303;
    static final int OVER_EMERGENCY_CALLS = 1304;
    static final int NOT_IN_GUARD = 1305;
    static final int BAD_REQUEST = 400000;
    static final int TOKEN_EXPIRED = 403100;

    static final long SMS_TTL_MS = 5 * 60 * 1000L;
    static final long IM_SIG_SECONDS = 180L * 24 * 3600;
    static final long MAX_SHARE_SECONDS = 24 * 3600L;
    static final long MAX_GUARD_SECONDS = 12 * 3600L;
    static final int MAX_GUARDED_BY = 10;
    static final int MAX_SOS = 3;
    static final long STALE_LOCATION_MS = 60 * 1000L;
    static final int FREQUENT_SECONDS = 10;
    static final int WATCH_SECONDS = 120;

    static final class ApiError extends RuntimeException {
        final int http;
        final int status;

        ApiError(int http, int status, String message) {
            super(message);
            this.http = http;
            this.status = status;
        }
    }

    static final class Request {
        final String method;
        final String path;
        final Headers headers;
        final byte[] body;

        Request(String method, String path, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    static final class Reply {
        int http = 200;
        JsonElement json;
        String authorization;
        byte[] raw;
        String rawType;

        static Reply error(ApiError e) {
            Reply r = new Reply();
            r.http = e.http;
            r.json = envelope(e.status, e.getMessage(), JsonNull.INSTANCE);
            if (e.status == CAPTCHA_WRONG) {
                r.raw = e.getMessage().getBytes(StandardCharsets.UTF_8);
                r.rawType = "text/plain;charset=UTF-8";
            }
            return r;
        }
    }

    static final class User {
        final String uid;
        final String hdid;
        String phone = "";
        String loginKey;
        String nick = "";
        String head = "";
        int sex = -1;
        float battery = -1;
        String token;
        String imSig;
        String inviteCode;
        String wid;
        byte[] avatar;
        final Map<String, String> pushTokens = new HashMap<>();
        /** My side of each friendship: my remark for them and what they may see of my location. */
        final Map<String, Relation> friends = new LinkedHashMap<>();
        /** Friend requests to me, by requester. */
        final Map<String, JsonObject> requests = new LinkedHashMap<>();
        JsonArray contacts = new JsonArray();
        JsonObject location;
        JsonArray privacyTimers = new JsonArray();
        Share share;
        Guard guard;
        int defendCount;
        JsonObject emergencyContact;
        final List<Peek> peeksAtMe = new ArrayList<>();
        final List<JsonElement> tipOffs = new ArrayList<>();

        User(String uid, String hdid) {
            this.uid = uid;
            this.hdid = hdid;
        }
    }

    static final class Relation {
        String remark = "";
        String mode = "ACCURATE";
        long expire;
    }

    static final class Share {
        String id;
        String owner;
        String title;
        long expireAt;
        int viewed;
    }

    static final class Guard {
        String type;
        long createdAt;
        long endAt;
        int sos;
        final JsonArray path = new JsonArray();
    }

    static final class Peek {
        final String from;
        final long score;
        final long time;

        Peek(String from, long score, long time) {
            this.from = from;
            this.score = score;
            this.time = time;
        }
    }

    private static final class Sms {
        String code;
        String sid;
        long expireAt;
    }

    private final ApiServer server;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ApiRoutes-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> uidByPhone = new HashMap<>();
    private final Map<String, String> uidByLogin = new HashMap<>();
    private final Map<String, String> uidByToken = new HashMap<>();
    private final Map<String, String> uidByWid = new HashMap<>();
    private final Map<String, String> uidByInviteCode = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, Share> shares = new HashMap<>();
    private final Map<String, List<String>> pushes = new HashMap<>();
    private final List<JsonElement> smsInvites = new ArrayList<>();
    private int nextUid = 100001;

    ApiRoutes(ApiServer server) {
        this.server = server;
        IMStore.afterSend = this::imSent;
    }

    /** The IM stand-in's word of a message handed to receiver: a face changes receiver's top faces. */
    synchronized void imSent(String receiver, TIMMessage m) {
        User u = users.get(receiver);
        for (int i = 0; u != null && i < m.getElementCount(); i++) {
            if (m.getElement(i) instanceof TIMFaceElem) {
                JsonObject data = new JsonObject();
                data.add("top3", faceTop(receiver));
                push(receiver, 3, data);
                for (String f : u.friends.keySet()) {
                    push(f, 3, data);
                }
                return;
            }
        }
    }

    // ---- for the WNS access stand-in and the SMS "phone" ----

    synchronized List<String> takePushes(String uid) {
        List<String> queued = pushes.remove(uid);
        return queued == null ? new ArrayList<String>() : queued;
    }

    synchronized String uidOfWid(String wid) {
        return uidByWid.get(wid);
    }

    synchronized String smsInbox(String phone) {
        Sms s = sms.get(phone);
        return s == null ? null : s.code;
    }

    // ---- dispatch ----

    Reply handle(Request r) throws IOException {
        String[] seg = r.path.split("/");
        if (r.method.equals("GET") && seg.length == 3 && seg[0].equals("wnstest") && seg[1].equals("sleep")) {
            synchronized (this) {
                authenticate(r);
            }
            sleep(Long.parseLong(seg[2]));
            return ok(new JsonObject());
        }
        synchronized (this) {
            return handleLocked(r, seg, r.method + " " + r.path);
        }
    }

    private Reply handleLocked(Request r, String[] seg, String route) throws IOException {
        // public routes
        if (route.equals("POST sms/register")) {
            return ok(smsRegister(obj(r)));
        }
        if (route.equals("POST user/login")) {
            return login(obj(r));
        }
        if (r.method.equals("GET") && seg.length == 2 && seg[0].equals("share")) {
            return viewShare(seg[1]);
        }
        if (r.method.equals("GET") && seg.length == 2 && seg[0].equals("avatar")) {
            User u = users.get(seg[1]);
            if (u == null || u.avatar == null) {
                throw new ApiError(404, USER_NOT_EXIST, "no avatar");
            }
            Reply reply = new Reply();
            reply.raw = u.avatar;
            reply.rawType = "image/jpeg";
            return reply;
        }
        User me = authenticate(r);
        Reply reply;
        if (route.equals("GET guard/contact")) {
            // not wrapped in the envelope: GuardInfo {data: {name, phone_number}}
            reply = new Reply();
            JsonObject info = new JsonObject();
            info.add("data", me.emergencyContact == null ? contact("", "") : me.emergencyContact);
            reply.json = info;
        } else {
            reply = ok(route(r, seg, route, me));
        }
        reply.authorization = me.token;
        return reply;
    }

    private JsonElement route(Request r, String[] seg, String route, User me) throws IOException {
        switch (route) {
            case "POST user/phone":
                return bindPhone(me, obj(r));
            case "POST user/info":
                me.nick = str(obj(r), "nick_name", me.nick);
                me.head = str(obj(r), "url", me.head);
                return JsonNull.INSTANCE;
            case "POST user/profile":
                me.battery = (float) num(obj(r), "battery", me.battery);
                return JsonNull.INSTANCE;
            case "POST user/avatar":
                return uploadAvatar(me, r);
            case "GET user/statistics":
                return statistics(me);
            case "POST user/flag":
                return tipOff(me, obj(r));
            case "POST user/peek":
                for (JsonElement e : arr(r)) {
                    User target = users.get(str(e.getAsJsonObject(), "uid", ""));
                    if (target != null && target != me) {
                        target.peeksAtMe.add(new Peek(me.uid, (long) num(e.getAsJsonObject(), "score", 1), now()));
                    }
                }
                return JsonNull.INSTANCE;
            case "GET relation/friends":
                return friends(me);
            case "POST relation/add":
                addFriend(me, obj(r));
                return JsonNull.INSTANCE;
            case "POST relation/multipleadd":
                for (JsonElement e : arr(r)) {
                    addFriend(me, e.getAsJsonObject());
                }
                return JsonNull.INSTANCE;
            case "POST relation/confirm":
                confirmFriend(me, str(obj(r), "uid", ""));
                return JsonNull.INSTANCE;
            case "POST relation/delete":
                deleteFriend(me, str(obj(r), "uid", ""));
                return JsonNull.INSTANCE;
            case "POST relation/remark":
                return remark(me, arr(r));
            case "POST relation/privacy":
                return privacy(me, arr(r));
            case "POST relation/recommend":
                recommend(me);
                return JsonNull.INSTANCE;
            case "POST relation/invite":
                for (JsonElement e : arr(r)) {
                    smsInvites.add(e);
                    ApiServer.LOG.info("SMS invite from " + me.uid + ": " + e + " (link " + inviteLink(me) + ")");
                }
                return JsonNull.INSTANCE;
            case "GET relation/invitelink": {
                JsonObject o = new JsonObject();
                o.addProperty("invite_link", inviteLink(me));
                o.addProperty("invite_code", inviteCode(me));
                return o;
            }
            case "GET relation/contacts":
                return contacts(me, false);
            case "GET relation/contacts/joined":
                return contacts(me, true);
            case "POST relation/contacts":
                me.contacts = arr(r);
                return JsonNull.INSTANCE;
            case "GET relation/facerank":
                return faceRank(me);
            case "POST location":
                reportLocation(me, obj(r));
                return JsonNull.INSTANCE;
            case "GET location/friends":
                return locations(me, me.friends.keySet());
            case "POST location/friends": {
                Set<String> uids = new HashSet<>();
                JsonElement list = obj(r).get("uids");
                if (list != null && list.isJsonArray()) {
                    for (JsonElement e : list.getAsJsonArray()) {
                        uids.add(e.getAsString());
                    }
                }
                return locations(me, uids);
            }
            case "POST location/scene": {
                Set<String> uids = new HashSet<>();
                for (JsonElement e : arr(r)) {
                    uids.add(str(e.getAsJsonObject(), "uid", ""));
                }
                return locations(me, uids);
            }
            case "POST location/share":
                return newShare(me, obj(r));
            case "GET location/share":
                return me.share == null || me.share.expireAt <= now() ? JsonNull.INSTANCE : shareJson(me.share);
            case "DELETE location/share":
                if (me.share != null) {
                    shares.remove(me.share.id);
                    me.share = null;
                }
                return JsonNull.INSTANCE;
            case "POST location/share/delay":
                return delayShare(me, (long) num(obj(r), "delay", 0));
            case "POST location/share/status":
                return shareStatus(me, obj(r));
            case "POST guard/start":
                return startGuard(me, obj(r));
            case "POST guard/stop":
                return stopGuard(me);
            case "GET guard/status":
                return guardStatus(me);
            case "POST guard/sos":
                return sos(me);
            case "POST guard/contact":
                return saveEmergencyContact(me, obj(r));
            case "GET config":
                return config();
            case "GET config/location/scene":
                return config().get("scenes");
            case "POST privacy/timer/put": {
                JsonElement timers = obj(r).get("privacy_timers");
                me.privacyTimers = timers != null && timers.isJsonArray() ? timers.getAsJsonArray() : new JsonArray();
                PrivacyTimers.stamp(me.privacyTimers, now());
                return timersJson(me);
            }
            case "GET privacy/timer/get":
                return timersJson(me);
            case "POST wns/wid": {
                String wid = str(obj(r), "wid", "");
                if (wid.isEmpty()) {
                    throw new ApiError(400, BAD_REQUEST, "wid missing");
                }
                if (me.wid != null) {
                    uidByWid.remove(me.wid);
                }
                me.wid = wid;
                uidByWid.put(wid, me.uid);
                return JsonNull.INSTANCE;
            }
            default:
                break;
        }
        if (seg.length == 3 && seg[0].equals("device") && seg[2].equals("token") && r.method.equals("POST")) {
            me.pushTokens.put(seg[1], str(obj(r), "token", ""));
            return JsonNull.INSTANCE;
        }
        if (r.method.equals("GET")) {
            if (seg.length == 2 && seg[0].equals("user")) {
                return userInfo(me, user(seg[1]));
            }
            if (seg.length >= 3 && seg[0].equals("user") && seg[1].equals("invitecode")) {
                // a code, or a scanned text that ends in WH<code><type letter>
                Matcher code = Pattern.compile("WH([0-9A-Za-z]{12})[A-Z]$").matcher(r.path);
                String uid = uidByInviteCode.get(code.find() ? code.group(1) : seg[2]);
                if (uid == null) {
                    throw new ApiError(400, USER_NOT_EXIST, "user not exist");
                }
                return userInfo(me, user(uid));
            }
            if (seg.length == 3 && seg[0].equals("user") && seg[1].equals("search")) {
                return search(me, seg[2]);
            }
            if (seg.length == 3 && seg[0].equals("relation") && seg[2].equals("friends")) {
                return othersFriends(me, seg[1]);
            }
            if (seg.length == 3 && seg[0].equals("location") && seg[1].equals("friend")) {
                JsonArray one = locations(me, new HashSet<>(Arrays.asList(seg[2]))).getAsJsonArray("locations");
                // someone looks at this friend closely: ask the friend's device to locate often for a while
                frequence(seg[2], 0, FREQUENT_SECONDS, WATCH_SECONDS);
                if (one.size() == 0) {
                    throw new ApiError(400, USER_NOT_EXIST, "no location");
                }
                return one.get(0);
            }
            if (seg.length == 3 && seg[0].equals("guard") && seg[1].equals("user")) {
                return guardTrack(me, seg[2], true);
            }
            if (seg.length == 3 && seg[0].equals("guard") && seg[1].equals("path")) {
                return guardTrack(me, seg[2], false);
            }
            if (seg.length == 3 && seg[0].equals("im") && seg[1].equals("sign")) {
                return imSign(me, seg[2]);
            }
        }
        if (r.method.equals("POST") && seg.length == 3 && seg[0].equals("robot") && seg[1].equals("msg")) {
            robotMessage(me, seg[2]);
            return JsonNull.INSTANCE;
        }
        throw new ApiError(404, 404, "no route " + route);
    }

    private Reply ok(JsonElement data) {
        Reply r = new Reply();
        r.json = envelope(OK, "success", data == null ? JsonNull.INSTANCE : data);
        return r;
    }

    static JsonObject envelope(int status, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", System.currentTimeMillis());
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("data", data);
        return o;
    }

    // ---- accounts ----

    private User authenticate(Request r) {
        String header = r.headers.getFirst("Authorization");
        String token = header == null ? "" : header.trim().replaceFirst("^.*\\s", "");
        String uid = uidByToken.get(token);
        if (uid == null) {
            throw new ApiError(403, TOKEN_EXPIRED, "token expired");
        }
        return users.get(uid);
    }

    private JsonElement smsRegister(JsonObject body) {
        String phone = phone(body);
        Sms s = new Sms();
        // four digits: the code screen (SecurityCodeView) takes four
        s.code = Integer.toString(1000 + random.nextInt(9000));
        s.sid = token(8);
        s.expireAt = now() + SMS_TTL_MS;
        sms.put(phone, s);
        ApiServer.LOG.info("SMS code for " + phone + ": " + s.code);
        JsonObject o = new JsonObject();
        o.addProperty("sid", s.sid);
        return o;
    }

    /** Checks and uses up the SMS code (captcha) sent to the body's phone; returns the phone. */
    private String checkCode(JsonObject body) {
        String phone = phone(body);
        // a phone login may carry the code as its access token
        String code = str(body, "captcha", str(body, "login_type", "").equals("phone") ? str(body, "access_token", "") : "").trim();
        Sms s = sms.get(phone);
        if (s == null || s.expireAt <= now() || !str(body, "sid", s.sid).equals(s.sid)) {
            throw new ApiError(400, CAPTCHA_EXPIRED, "captcha expired");
        }
        if (!s.code.equals(code)) {
            throw new ApiError(400, CAPTCHA_WRONG, "captcha wrong");
        }
        sms.remove(phone);
        return phone;
    }

    private Reply login(JsonObject body) {
        User u;
        if (!str(body, "phone_number", "").isEmpty() || str(body, "login_type", "").equals("phone")) {
            String phone = checkCode(body);
            String uid = uidByPhone.get(phone);
            u = uid != null ? users.get(uid) : newUser();
            u.phone = phone;
            uidByPhone.put(phone, u.uid);
        } else {
            String openId = str(body, "open_id", "");
            if (openId.isEmpty() || str(body, "access_token", "").isEmpty()) {
                throw new ApiError(400, AUTH_FAIL, "authentication fail");
            }
            String key = str(body, "login_type", "") + ":" + openId;
            String uid = uidByLogin.get(key);
            u = uid != null ? users.get(uid) : newUser();
            u.loginKey = key;
            uidByLogin.put(key, u.uid);
        }
        if (u.nick.isEmpty()) {
            u.nick = str(body, "nick_name", "");
            u.head = str(body, "head_img_url", "");
            u.sex = (int) num(body, "sex", -1);
        }
        if (u.token != null) {
            uidByToken.remove(u.token);
        }
        u.token = token(24);
        uidByToken.put(u.token, u.uid);
        Reply r = ok(userInfo2(u));
        r.authorization = u.token;
        return r;
    }

    private JsonElement bindPhone(User me, JsonObject body) {
        String phone = checkCode(body);
        String owner = uidByPhone.get(phone);
        if (owner != null && !owner.equals(me.uid)) {
            throw new ApiError(400, PHONE_TAKEN, "phone already taken");
        }
        uidByPhone.remove(me.phone);
        me.phone = phone;
        uidByPhone.put(phone, me.uid);
        return userInfo2(me);
    }

    private User newUser() {
        String uid = Integer.toString(nextUid++);
        User u = new User(uid, md5("hdid:" + uid));
        users.put(uid, u);
        return u;
    }

    private User user(String uid) {
        User u = users.get(uid);
        if (u == null) {
            throw new ApiError(400, USER_NOT_EXIST, "user not exist");
        }
        return u;
    }

    private JsonObject userInfo2(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("hdid", u.hdid);
        o.addProperty("phone_number", u.phone);
        o.addProperty("nick_name", u.nick);
        o.addProperty("head_img_url", u.head);
        o.add("block", JsonNull.INSTANCE);
        return o;
    }

    private JsonObject userInfo(User me, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("hdid", u.hdid);
        o.addProperty("uid", u.uid);
        o.addProperty("phone_hash", md5(u.phone));
        boolean friend = u == me || me.friends.containsKey(u.uid);
        o.addProperty("phone_number", friend ? u.phone : "");
        o.addProperty("nick_name", u.nick);
        o.addProperty("head_img_url", u.head);
        Relation mine = me.friends.get(u.uid);
        Relation theirs = u.friends.get(me.uid);
        o.addProperty("remark", mine == null ? "" : mine.remark);
        o.addProperty("my_remark", theirs == null ? "" : theirs.remark);
        JsonObject loc = u == me ? u.location : visibleLocation(u, me);
        o.addProperty("longitude", loc == null ? 0 : loc.get("longitude").getAsDouble());
        o.addProperty("latitude", loc == null ? 0 : loc.get("latitude").getAsDouble());
        o.addProperty("friend_count", u.friends.size());
        o.addProperty("sex", u.sex);
        if (mine != null) {
            JsonObject privacy = new JsonObject();
            boolean hidden = mine.mode.equals("DISABLE") && (mine.expire == 0 || mine.expire > now());
            privacy.addProperty("mode", hidden || !mine.mode.equals("DISABLE") ? mine.mode : "ACCURATE");
            if (hidden) {
                // seconds left, -1 for ever: as the app sends it
                JsonObject disable = new JsonObject();
                disable.addProperty("expire", mine.expire == 0 ? -1 : (mine.expire - now() + 999) / 1000);
                privacy.add("DISABLE", disable);
            }
            o.add("privacy", privacy);
        }
        return o;
    }

    private JsonElement search(User me, String phone) {
        String uid = uidByPhone.get(phone);
        if (uid == null) {
            throw new ApiError(400, USER_NOT_EXIST, "user not exist");
        }
        User u = users.get(uid);
        JsonObject o = new JsonObject();
        o.addProperty("hdid", u.hdid);
        o.addProperty("uid", u.uid);
        o.addProperty("nick_name", u.nick);
        o.addProperty("phone_hash", md5(u.phone));
        o.addProperty("head_img_url", u.head);
        return o;
    }

    private JsonElement uploadAvatar(User me, Request r) {
        String type = r.headers.getFirst("Content-Type");
        byte[] part = multipartFirstPart(r.body, type);
        if (part == null || part.length == 0) {
            throw new ApiError(400, BAD_REQUEST, "no file part");
        }
        me.avatar = part;
        me.head = server.getBaseUrl() + "avatar/" + me.uid + "?v=" + now();
        JsonObject o = new JsonObject();
        o.addProperty("nick_name", me.nick);
        o.addProperty("url", me.head);
        return o;
    }

    private static byte[] multipartFirstPart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        int data = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int end = data < 0 ? -1 : text.indexOf("\r\n" + boundary, data + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, data + 4, end);
    }

    private JsonElement statistics(User me) {
        long dayStart = dayStart();
        JsonObject face = new JsonObject();
        int faces = 0;
        Set<String> senders = new HashSet<>();
        for (Face f : facesTo(me.uid)) {
            if (f.time >= dayStart && me.friends.containsKey(f.from)) {
                faces += f.count;
                senders.add(f.from);
            }
        }
        face.addProperty("pv_today", faces);
        face.addProperty("uv_today", senders.size());
        JsonObject peek = new JsonObject();
        peek.addProperty("total", me.peeksAtMe.size());
        int pvToday = countSince(me.peeksAtMe, dayStart, false);
        peek.addProperty("pv_today", pvToday);
        peek.addProperty("uv_today", countSince(me.peeksAtMe, dayStart, true));
        int fewer = 0;
        for (User u : users.values()) {
            if (u != me && countSince(u.peeksAtMe, dayStart, false) < pvToday) {
                fewer++;
            }
        }
        peek.addProperty("rank_percent_today", users.size() <= 1 ? 1f : fewer / (float) (users.size() - 1));
        JsonObject o = new JsonObject();
        o.add("face", face);
        o.add("peek", peek);
        return o;
    }

    private static int countSince(List<Peek> list, long since, boolean unique) {
        Set<String> who = new HashSet<>();
        int n = 0;
        for (Peek p : list) {
            if (p.time >= since) {
                n++;
                who.add(p.from);
            }
        }
        return unique ? who.size() : n;
    }

    private JsonElement tipOff(User me, JsonObject body) {
        User target = user(str(body, "uid", ""));
        body.addProperty("reporter", me.uid);
        target.tipOffs.add(body);
        ApiServer.LOG.info("tip-off on " + target.uid + ": " + body);
        return JsonNull.INSTANCE;
    }

    private JsonElement imSign(User me, String uid) {
        if (!uid.equals(me.uid)) {
            throw new ApiError(403, AUTH_FAIL, "authentication fail");
        }
        me.imSig = token(32);
        JsonObject o = new JsonObject();
        o.addProperty("sig", me.imSig);
        o.addProperty("expire_time", IM_SIG_SECONDS);
        return o;
    }

    // ---- relations ----

    private JsonElement friends(User me) {
        JsonArray list = new JsonArray();
        for (String uid : me.friends.keySet()) {
            list.add(userInfo(me, users.get(uid)));
        }
        JsonObject o = new JsonObject();
        o.add("friends", list);
        o.add("virtual_friends", new JsonArray());
        o.add("robots", new JsonArray());
        o.add("robot_uids", new JsonArray());
        return o;
    }

    private void addFriend(User me, JsonObject req) {
        User target = user(str(req, "uid", ""));
        if (target == me || me.friends.containsKey(target.uid)) {
            return;
        }
        JsonObject request = new JsonObject();
        request.addProperty("Intro", str(req, "intro", ""));
        request.addProperty("Desc", str(req, "desc", ""));
        request.addProperty("uid", me.uid);
        target.requests.put(me.uid, request);
        im(me.uid, target.uid, "ADD_FRIEND", request);
    }

    private void confirmFriend(User me, String uid) {
        User other = user(uid);
        if (me.requests.remove(uid) == null && !me.friends.containsKey(uid)) {
            throw new ApiError(400, BAD_REQUEST, "no friend request from " + uid);
        }
        other.requests.remove(me.uid);
        if (!me.friends.containsKey(uid)) {
            me.friends.put(uid, new Relation());
            other.friends.put(me.uid, new Relation());
        }
        JsonObject content = new JsonObject();
        content.addProperty("uid", me.uid);
        im(me.uid, uid, "CONFIRM_FRIEND", content);
    }

    private void deleteFriend(User me, String uid) {
        User other = user(uid);
        if (me.friends.remove(uid) != null) {
            other.friends.remove(me.uid);
            JsonObject content = new JsonObject();
            content.addProperty("uid", me.uid);
            im(me.uid, uid, "DELETE_FRIEND", content);
        }
    }

    private JsonElement remark(User me, JsonArray list) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            String uid = str(o, "uid", "");
            Relation rel = me.friends.get(uid);
            if (rel == null) {
                throw new ApiError(400, USER_NOT_EXIST, "not a friend: " + uid);
            }
            rel.remark = str(o, "remark", "");
            JsonObject myRemark = new JsonObject();
            myRemark.addProperty("uid", me.uid);
            myRemark.addProperty("remark", rel.remark);
            JsonObject data = new JsonObject();
            data.add("my_remark", myRemark);
            push(uid, 5, data);
        }
        return JsonNull.INSTANCE;
    }

    private JsonElement privacy(User me, JsonArray list) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            String uid = str(o, "uid", "");
            Relation rel = me.friends.get(uid);
            if (rel == null) {
                throw new ApiError(400, USER_NOT_EXIST, "not a friend: " + uid);
            }
            String mode = str(o, "mode", "ACCURATE");
            if (!Arrays.asList("ACCURATE", "FUZZY", "DISABLE").contains(mode)) {
                throw new ApiError(400, BAD_REQUEST, "unknown mode " + mode);
            }
            rel.mode = mode;
            long seconds = (long) num(o, "expire", 0);
            rel.expire = seconds > 0 ? now() + seconds * 1000 : 0;
            pushLocationTo(me, users.get(uid));
        }
        return JsonNull.INSTANCE;
    }

    /** Recommends friends of my friends, and people in my contacts, that I am not friends with. */
    private void recommend(User me) {
        Set<String> candidates = new HashSet<>();
        for (String f : me.friends.keySet()) {
            candidates.addAll(users.get(f).friends.keySet());
        }
        for (JsonElement c : me.contacts) {
            String uid = uidByPhoneHash(contactHash(c));
            if (uid != null) {
                candidates.add(uid);
            }
        }
        candidates.remove(me.uid);
        candidates.removeAll(me.friends.keySet());
        for (String uid : candidates) {
            JsonObject content = new JsonObject();
            content.addProperty("uid", uid);
            im(uid, me.uid, "RECOMMEND_FRIEND", content);
        }
    }

    private String inviteCode(User me) {
        if (me.inviteCode == null) {
            me.inviteCode = token(6).toUpperCase();
            uidByInviteCode.put(me.inviteCode, me.uid);
        }
        return me.inviteCode;
    }

    private String inviteLink(User me) {
        return server.getBaseUrl() + "invite";
    }

    private JsonElement othersFriends(User me, String uid) {
        User other = user(uid);
        if (other != me && !me.friends.containsKey(uid)) {
            throw new ApiError(403, AUTH_FAIL, "not a friend");
        }
        JsonArray list = new JsonArray();
        for (String f : other.friends.keySet()) {
            User u = users.get(f);
            JsonObject o = new JsonObject();
            o.addProperty("hdid", u.hdid);
            o.addProperty("uid", u.uid);
            o.addProperty("nick_name", u.nick);
            o.addProperty("head_img_url", u.head);
            o.addProperty("phone_hash", md5(u.phone));
            o.addProperty("sex", u.sex);
            o.addProperty("friend_count", u.friends.size());
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("friends", list);
        return o;
    }

    /** An uploaded contact {phone_hash, name}. */
    private static String contactHash(JsonElement c) {
        return c.isJsonObject() ? str(c.getAsJsonObject(), "phone_hash", "") : "";
    }

    private String uidByPhoneHash(String hash) {
        for (User u : users.values()) {
            if (!u.phone.isEmpty() && md5(u.phone).equals(hash)) {
                return u.uid;
            }
        }
        return null;
    }

    /** My uploaded contacts; joined ones carry the uid and counts of the user behind that phone. */
    private JsonElement contacts(User me, boolean joinedOnly) {
        JsonArray list = new JsonArray();
        for (JsonElement c : me.contacts) {
            String hash = contactHash(c);
            String uid = uidByPhoneHash(hash);
            if (joinedOnly && (uid == null || uid.equals(me.uid))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("nick_name", c.isJsonObject() ? str(c.getAsJsonObject(), "name", "") : "");
            o.addProperty("phone_hash", hash);
            User u = uid == null ? null : users.get(uid);
            o.addProperty("uid", u == null ? "" : u.uid);
            o.addProperty("head_img_url", u == null ? "" : u.head);
            int common = 0;
            if (u != null) {
                for (String f : u.friends.keySet()) {
                    if (me.friends.containsKey(f)) {
                        common++;
                    }
                }
            }
            o.addProperty("common_friend_count", common);
            o.addProperty("friend_count", u == null ? 0 : u.friends.size());
            o.addProperty("contact_count", u == null ? 0 : u.contacts.size());
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("contacts", list);
        return o;
    }

    /** A face that someone sent through the IM stand-in: sender, face id, count, time (ms). */
    static final class Face {
        final String from;
        final int id;
        final int count;
        final long time;

        Face(String from, int id, int count, long time) {
            this.from = from;
            this.id = id;
            this.count = count;
            this.time = time;
        }
    }

    /** The faces that others sent uid; a face message's data is its count as text. */
    private static List<Face> facesTo(String uid) {
        List<Face> list = new ArrayList<>();
        for (TIMMessage m : IMStore.received(uid)) {
            for (int i = 0; i < m.getElementCount(); i++) {
                if (m.getElement(i) instanceof TIMFaceElem) {
                    TIMFaceElem e = (TIMFaceElem) m.getElement(i);
                    int count;
                    try {
                        count = Integer.parseInt(new String(e.getData(), StandardCharsets.UTF_8).trim());
                    } catch (NumberFormatException notCount) {
                        count = 1;
                    }
                    list.add(new Face(m.getSender(), e.getIndex(), count, m.timestamp() * 1000));
                }
            }
        }
        return list;
    }

    /** {uid, rank}: the ids of the (up to) three faces that uid received most, most first. */
    private static JsonObject faceTop(String uid) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (Face f : facesTo(uid)) {
            counts.merge(f.id, f.count, Integer::sum);
        }
        List<Map.Entry<Integer, Integer>> ranked = new ArrayList<>(counts.entrySet());
        ranked.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        JsonArray rank = new JsonArray();
        for (int i = 0; i < Math.min(3, ranked.size()); i++) {
            rank.add(ranked.get(i).getKey());
        }
        JsonObject o = new JsonObject();
        o.add("rank", rank);
        o.addProperty("uid", uid);
        return o;
    }

    /** The top faces of me and of each friend. */
    private JsonElement faceRank(User me) {
        JsonArray top3s = new JsonArray();
        top3s.add(faceTop(me.uid));
        for (String f : me.friends.keySet()) {
            top3s.add(faceTop(f));
        }
        JsonObject o = new JsonObject();
        o.add("top3s", top3s);
        return o;
    }

    // ---- locations ----

    private void reportLocation(User me, JsonObject loc) {
        if (!loc.has("latitude") || !loc.has("longitude")) {
            throw new ApiError(400, BAD_REQUEST, "latitude and longitude needed");
        }
        JsonObject stored = new JsonObject();
        for (String k : new String[]{"latitude", "longitude", "altitude", "accuracy", "speed", "bearing"}) {
            stored.addProperty(k, num(loc, k, 0));
        }
        long time = (long) num(loc, "time", 0);
        stored.addProperty("time", time > 0 ? time : now());
        me.location = stored;
        if (me.guard != null && me.guard.endAt > now()) {
            JsonObject point = new JsonObject();
            point.add("longitude", stored.get("longitude"));
            point.add("latitude", stored.get("latitude"));
            point.add("time", stored.get("time"));
            me.guard.path.add(point);
        }
        for (String f : me.friends.keySet()) {
            pushLocationTo(me, users.get(f));
        }
    }

    private void pushLocationTo(User owner, User viewer) {
        JsonObject loc = visibleLocation(owner, viewer);
        if (loc != null) {
            JsonObject data = new JsonObject();
            data.add("location", loc);
            push(viewer.uid, 2, data);
        }
    }

    /** The owner's last location as the viewer may see it under the owner's privacy mode, or null. */
    private JsonObject visibleLocation(User owner, User viewer) {
        Relation rel = owner.friends.get(viewer.uid);
        if (owner.location == null || rel == null || PrivacyTimers.hiding(owner.privacyTimers, now())) {
            return null;
        }
        String mode = rel.mode;
        if (mode.equals("DISABLE")) {
            if (rel.expire == 0 || rel.expire > now()) {
                return null;
            }
            mode = "ACCURATE";
        }
        JsonObject o = owner.location.deepCopy();
        o.addProperty("uid", owner.uid);
        o.addProperty("privacy_mode", mode);
        o.addProperty("isRobot", false);
        if (mode.equals("FUZZY")) {
            o.addProperty("latitude", Math.round(o.get("latitude").getAsDouble() * 100) / 100.0);
            o.addProperty("longitude", Math.round(o.get("longitude").getAsDouble() * 100) / 100.0);
            o.addProperty("accuracy", Math.max(o.get("accuracy").getAsDouble(), 1000));
        }
        return o;
    }

    /** The friends' locations I may see; friends whose fix is old are asked to locate again. */
    private JsonObject locations(User me, Set<String> uids) {
        JsonArray list = new JsonArray();
        for (String uid : uids) {
            User f = users.get(uid);
            if (f == null || !me.friends.containsKey(uid)) {
                continue;
            }
            JsonObject loc = visibleLocation(f, me);
            if (loc != null) {
                list.add(loc);
            }
            if (f.location == null || now() - f.location.get("time").getAsLong() > STALE_LOCATION_MS) {
                push(uid, 1, new JsonObject());
            }
        }
        JsonObject o = new JsonObject();
        o.add("locations", list);
        return o;
    }

    private JsonElement newShare(User me, JsonObject req) {
        long timeout = (long) num(req, "timeout", 0);
        if (timeout <= 0 || timeout > MAX_SHARE_SECONDS) {
            throw new ApiError(400, INVALID_SHARE_TIME, "invalid share time");
        }
        if (me.share != null) {
            shares.remove(me.share.id);
        }
        Share s = new Share();
        s.id = token(6);
        s.owner = me.uid;
        s.title = str(req, "title", "");
        s.expireAt = now() + timeout * 1000;
        me.share = s;
        shares.put(s.id, s);
        return shareJson(s);
    }

    private JsonElement delayShare(User me, long delay) {
        if (me.share == null || me.share.expireAt <= now()) {
            throw new ApiError(400, INVALID_SHARE_TIME, "no share to delay");
        }
        long remaining = (me.share.expireAt - now()) / 1000 + delay;
        if (delay <= 0 || remaining > MAX_SHARE_SECONDS) {
            throw new ApiError(400, INVALID_SHARE_TIME, "invalid share time");
        }
        me.share.expireAt += delay * 1000;
        return shareJson(me.share);
    }

    private JsonElement shareStatus(User me, JsonObject req) {
        Share s = shares.get(str(req, "share_id", ""));
        if (s == null || !s.owner.equals(me.uid)) {
            throw new ApiError(400, INVALID_SHARE_TIME, "no such share");
        }
        long timeout = (long) num(req, "timeout", 0);
        s.expireAt = now() + Math.max(0, timeout) * 1000;
        return JsonNull.INSTANCE;
    }

    private JsonObject shareJson(Share s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("url", server.getBaseUrl() + "share/" + s.id);
        o.addProperty("title", s.title);
        o.addProperty("timeout", Math.max(0, (s.expireAt - now()) / 1000));
        o.addProperty("viewed_count", s.viewed);
        return o;
    }

    /** The share link's page: the owner's location while the share lasts; the owner is told the count. */
    private Reply viewShare(String id) {
        Share s = shares.get(id);
        if (s == null || s.expireAt <= now()) {
            throw new ApiError(404, INVALID_SHARE_TIME, "share ended");
        }
        s.viewed++;
        JsonObject count = new JsonObject();
        count.addProperty("Count", s.viewed);
        im("share", s.owner, "SHARE_LOCATION_VIEWED_COUNT", count);
        JsonObject page = shareJson(s);
        User owner = users.get(s.owner);
        page.add("location", owner.location == null ? JsonNull.INSTANCE : owner.location);
        page.addProperty("nick_name", owner.nick);
        return ok(page);
    }

    // ---- guard ----

    private JsonObject guardResult(User me) {
        JsonObject o = new JsonObject();
        o.addProperty("created_at", me.guard.createdAt);
        o.addProperty("remaining_seconds", Math.max(0, (me.guard.endAt - now()) / 1000));
        o.addProperty("type", me.guard.type);
        o.addProperty("url", server.getBaseUrl() + "guard/user/" + me.uid);
        return o;
    }

    private boolean guarding(User u) {
        return u.guard != null && u.guard.endAt > now();
    }

    private JsonElement startGuard(User me, JsonObject req) {
        long duration = (long) num(req, "timeout", 0);
        if (duration <= 0 || duration > MAX_GUARD_SECONDS) {
            throw new ApiError(400, BAD_REQUEST, "invalid guard duration");
        }
        if (guarding(me)) {
            throw new ApiError(400, ALREADY_IN_GUARD, "already in guard");
        }
        me.guard = new Guard();
        me.guard.type = str(req, "type", "");
        me.guard.createdAt = now();
        me.guard.endAt = now() + duration * 1000;
        JsonObject profile = new JsonObject();
        profile.addProperty("head_image_url", me.head);
        profile.addProperty("nick_name", me.nick);
        profile.addProperty("uid", me.uid);
        for (String f : me.friends.keySet()) {
            im(me.uid, f, "GUARD_START", profile);
        }
        frequence(me.uid, 0, FREQUENT_SECONDS * 3, (int) duration);
        Guard trip = me.guard;
        timer.schedule(() -> tripTimedOut(me, trip), duration, TimeUnit.SECONDS);
        return guardResult(me);
    }

    private JsonElement stopGuard(User me) {
        if (!guarding(me)) {
            throw new ApiError(400, NOT_IN_GUARD, "not in guard");
        }
        me.guard = null;
        me.defendCount++;
        frequence(me.uid, 1, 0, 0);
        JsonObject content = new JsonObject();
        content.addProperty("uid", me.uid);
        for (String f : me.friends.keySet()) {
            im(me.uid, f, "GUARD_STOP", content);
        }
        JsonObject result = new JsonObject();
        result.addProperty("defend_count", me.defendCount);
        return result;
    }

    private JsonElement guardStatus(User me) {
        JsonArray guard = new JsonArray();
        for (String f : me.friends.keySet()) {
            User u = users.get(f);
            if (guarding(u)) {
                JsonObject o = new JsonObject();
                o.addProperty("uid", u.uid);
                o.addProperty("nick_name", u.nick);
                o.addProperty("head_image_url", u.head);
                guard.add(o);
            }
        }
        if (guard.size() > MAX_GUARDED_BY) {
            throw new ApiError(400, OVER_GUARD_NUMBER, "over guard number");
        }
        JsonArray guarded = new JsonArray();
        if (guarding(me)) {
            guarded.add(guardResult(me));
        }
        JsonObject o = new JsonObject();
        o.add("guard", guard);
        o.add("guarded", guarded);
        return o;
    }

    private JsonElement guardTrack(User me, String uid, boolean full) {
        User u = user(uid);
        if (u != me && !me.friends.containsKey(uid)) {
            throw new ApiError(403, AUTH_FAIL, "not a friend");
        }
        if (!guarding(u)) {
            throw new ApiError(400, NOT_IN_GUARD, "not in guard");
        }
        JsonObject o = new JsonObject();
        o.add("path", u.guard.path.deepCopy());
        if (full) {
            o.addProperty("remaining_seconds", Math.max(0, (u.guard.endAt - now()) / 1000));
            o.addProperty("type", u.guard.type);
            o.addProperty("phone_number", u.phone);
            o.addProperty("battery", u.battery);
        }
        return o;
    }

    private JsonElement sos(User me) {
        if (!guarding(me)) {
            throw new ApiError(400, NOT_IN_GUARD, "not in guard");
        }
        if (me.emergencyContact == null) {
            throw new ApiError(400, EMERGENCY_CONTACT_ERROR, "no emergency contact");
        }
        if (me.guard.sos >= MAX_SOS) {
            throw new ApiError(400, OVER_EMERGENCY_CALLS, "over emergency call number");
        }
        me.guard.sos++;
        ApiServer.LOG.info("SOS from " + me.uid + " to " + me.emergencyContact + " at " + me.location);
        JsonObject o = new JsonObject();
        o.addProperty("sos_id", me.uid + "-" + me.guard.createdAt + "-" + me.guard.sos);
        return o;
    }

    /** The trip ran out without a stop: the SOS goes to the emergency contact, and the owner is told. */
    private synchronized void tripTimedOut(User owner, Guard trip) {
        if (owner.guard != trip) {
            return;
        }
        ApiServer.LOG.info("auto SOS for " + owner.uid + " to " + owner.emergencyContact + " at " + owner.location);
        JsonObject content = new JsonObject();
        content.addProperty("uid", owner.uid);
        im("guard", owner.uid, "GUARD_AUTO_SOS", content);
    }

    private JsonElement saveEmergencyContact(User me, JsonObject req) {
        String name = str(req, "name", "");
        String phone = str(req, "phone_number", "");
        if (name.isEmpty() || !phone.matches("\\+?[0-9]{5,20}")) {
            throw new ApiError(400, EMERGENCY_CONTACT_ERROR, "emergency contact error");
        }
        me.emergencyContact = contact(name, phone);
        return JsonNull.INSTANCE;
    }

    private static JsonObject contact(String name, String phone) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("phone_number", phone);
        return c;
    }

    // ---- config, timers, robots ----

    /** The server's location settings: per scene how old (s) a friend's fix may be, and poll timing (s). */
    private static JsonObject config() {
        JsonArray scenes = new JsonArray();
        long[][] tolerances = {{1, 300}, {2, 600}, {3, 300}, {4, 60}, {5, 300}, {6, 900}, {7, 1800}};
        for (long[] t : tolerances) {
            JsonObject s = new JsonObject();
            s.addProperty("scene_type", t[0]);
            s.addProperty("tolerate_time", t[1]);
            scenes.add(s);
        }
        JsonObject tolerance = new JsonObject();
        tolerance.addProperty("refresh_interval", 60);
        tolerance.addProperty("retry_interval", 180);
        JsonObject o = new JsonObject();
        o.add("scenes", scenes);
        o.add("tolerance", tolerance);
        return o;
    }

    private static JsonObject timersJson(User me) {
        JsonObject o = new JsonObject();
        o.add("privacy_timers", me.privacyTimers.deepCopy());
        return o;
    }

    /** A robot account says hello in the chat; the type picks the robot. */
    private void robotMessage(User me, String type) {
        String robot = type.matches("[1-3]") ? "DALTAVIA_VF_X00" + type : "DALTAVIA_RB_X001";
        TIMTextElem text = new TIMTextElem();
        text.setText("Hi " + me.nick + ", I am here to show you around.");
        deliver(robot, me.uid, text);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.min(Math.max(ms, 0), 60000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- pushes and IM ----

    private void push(String uid, int type, JsonObject data) {
        JsonObject bean = new JsonObject();
        bean.addProperty("type", type);
        bean.add("data", data);
        bean.addProperty("time", now());
        List<String> queue = pushes.get(uid);
        if (queue == null) {
            queue = new ArrayList<>();
            pushes.put(uid, queue);
        }
        queue.add(ApiServer.GSON.toJson(bean));
    }

    /** Push type 4: flag 0 asks uid's device to locate every frequent s for duration s, flag 1 ends that. */
    private void frequence(String uid, int flag, int frequent, int duration) {
        JsonObject f = new JsonObject();
        f.addProperty("flag", flag);
        f.addProperty("frequent", frequent);
        f.addProperty("duration", duration);
        JsonObject data = new JsonObject();
        data.add("frequence", f);
        push(uid, 4, data);
    }

    /** A system message {Type, Content} from one user to another through the IM stand-in. */
    private void im(String from, String to, String type, JsonObject content) {
        JsonObject msg = new JsonObject();
        msg.addProperty("Type", type);
        msg.add("Content", content);
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(ApiServer.GSON.toJson(msg).getBytes(StandardCharsets.UTF_8));
        deliver(from, to, elem);
    }

    private static void deliver(String from, String to, TIMElem elem) {
        try {
            TIMManager.deliverFrom(from, to, elem);
        } catch (RuntimeException | LinkageError e) {
            ApiServer.LOG.warning("IM hand-off " + from + " -> " + to + " failed: " + e);
        }
    }

    // ---- small helpers ----

    private JsonObject obj(Request r) throws IOException {
        JsonElement e = server.decode(r.body);
        if (!e.isJsonObject()) {
            throw new ApiError(400, BAD_REQUEST, "object expected");
        }
        return e.getAsJsonObject();
    }

    private JsonArray arr(Request r) throws IOException {
        JsonElement e = server.decode(r.body);
        if (!e.isJsonArray()) {
            throw new ApiError(400, BAD_REQUEST, "array expected");
        }
        return e.getAsJsonArray();
    }

    private static String phone(JsonObject body) {
        String raw = str(body, "phone_number", "");
        if (raw.isEmpty() && str(body, "login_type", "").equals("phone")) {
            raw = str(body, "open_id", "");
        }
        // normalized as the app does before hashing: no spaces, no +86 / 0086, digits only
        String phone = raw.replace(" ", "").replaceAll("^\\+86", "").replaceAll("^0086", "").replaceAll("\\D", "");
        if (phone.length() < 5) {
            throw new ApiError(400, BAD_REQUEST, "phone number needed");
        }
        return phone;
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    static double num(JsonObject o, String key, double fallback) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
        } catch (RuntimeException notNumber) {
            throw new ApiError(400, BAD_REQUEST, key + " is not a number");
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long dayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
