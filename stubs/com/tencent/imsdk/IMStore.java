// Stand-in for the IM SDK (the maker's SDK is not served by any registry): in-memory, one process.
package com.tencent.imsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.ext.message.TIMMessageReceipt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stand-in's in-memory IM service: every identity's conversations (as the IM server and each
 * device's local storage would hold them), messages not yet handed to their receiver, read receipts
 * not yet told to their sender, and the state of the client that is logged in here.
 */
public final class IMStore {
    static final int ERR_NOT_INIT = 6013;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAM = 6017;
    static final int ERR_FILE = 6004;

    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final Map<String, Map<String, TIMConversation>> users = new HashMap<>();
    private static final Map<String, List<TIMMessage>> undelivered = new HashMap<>();
    private static final Map<String, List<TIMMessageReceipt>> untoldReceipts = new HashMap<>();
    private static final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

    private static Context context;
    private static Handler main;
    private static int appId;
    private static String loginUser;
    /** The last user logged in here: offline pushes are for this user. */
    private static String deviceUser;
    static volatile TIMUserConfig userConfig = new TIMUserConfig();
    static volatile TIMOfflinePushSettings offlinePushSettings;
    static volatile TIMOfflinePushListener offlinePushListener;
    static volatile TIMOfflinePushToken pushToken;
    /** The IM server's call to the app's server after each message handed on: (receiver, message). */
    public static volatile java.util.function.BiConsumer<String, TIMMessage> afterSend;

    private IMStore() {
    }

    static long nextId() {
        return ids.incrementAndGet();
    }

    static synchronized void init(Context c, int id) {
        context = c;
        appId = id;
        main = new Handler(Looper.getMainLooper());
    }

    /** Runs r on the main thread (at once when the SDK was never started, as in a plain JVM). */
    public static void post(Runnable r) {
        Handler h;
        synchronized (IMStore.class) {
            h = main;
        }
        if (h == null) {
            r.run();
        } else {
            h.post(r);
        }
    }

    static void login(String identifier, String sig, TIMCallBack cb) {
        final TIMUserConfig config = userConfig;
        synchronized (IMStore.class) {
            if (appId <= 0) {
                post(() -> cb.onError(ERR_NOT_INIT, "sdk not initialized"));
                return;
            }
            if (identifier == null || identifier.isEmpty() || sig == null || sig.isEmpty()) {
                post(() -> cb.onError(ERR_INVALID_PARAM, "identifier or user sig empty"));
                return;
            }
            loginUser = identifier;
            deviceUser = identifier;
            users(identifier);
        }
        post(() -> {
            cb.onSuccess();
            if (config.connListener != null) {
                config.connListener.onConnected();
            }
            if (config.refreshListener != null) {
                config.refreshListener.onRefresh();
            }
        });
        flush();
    }

    static void logout(TIMCallBack cb) {
        synchronized (IMStore.class) {
            loginUser = null;
        }
        post(cb::onSuccess);
    }

    static void addMessageListener(TIMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        flush();
    }

    static void setPushToken(TIMOfflinePushToken token, TIMCallBack cb) {
        synchronized (IMStore.class) {
            if (loginUser == null) {
                post(() -> cb.onError(ERR_NOT_LOGGED_IN, "not logged in"));
                return;
            }
            pushToken = token;
        }
        post(cb::onSuccess);
    }

    private static Map<String, TIMConversation> users(String owner) {
        Map<String, TIMConversation> map = users.get(owner);
        if (map == null) {
            map = new LinkedHashMap<>();
            users.put(owner, map);
        }
        return map;
    }

    private static synchronized TIMConversation conversation(String owner, String peer) {
        Map<String, TIMConversation> map = users(owner);
        TIMConversation c = map.get(peer);
        if (c == null) {
            c = new TIMConversation(owner, TIMConversationType.C2C, peer);
            map.put(peer, c);
        }
        return c;
    }

    static synchronized TIMConversation conversationOfLoginUser(TIMConversationType type, String peer) {
        if (loginUser == null || peer == null || peer.isEmpty() || type != TIMConversationType.C2C) {
            return null;
        }
        return conversation(loginUser, peer);
    }

    // ---- storage (TIMManagerExt) ----

    public static void initStorage(String identifier, TIMCallBack cb) {
        synchronized (IMStore.class) {
            if (appId <= 0) {
                post(() -> cb.onError(ERR_NOT_INIT, "sdk not initialized"));
                return;
            }
            users(identifier);
        }
        post(cb::onSuccess);
    }

    public static synchronized List<TIMConversation> conversations() {
        return loginUser == null ? new ArrayList<>() : new ArrayList<>(users(loginUser).values());
    }

    public static synchronized boolean deleteConversation(TIMConversationType type, String peer) {
        return loginUser != null && type == TIMConversationType.C2C && users(loginUser).remove(peer) != null;
    }

    // ---- sending and delivery ----

    static void send(TIMConversation c, TIMMessage m, TIMValueCallBack<TIMMessage> cb) {
        final boolean online;
        synchronized (IMStore.class) {
            m.conversation = c;
            m.sender = c.owner;
            m.self = true;
            m.read = true;
            m.timestamp = System.currentTimeMillis() / 1000;
            m.status = TIMMessageStatus.Sending;
            if (!c.messages.contains(m)) {
                c.messages.add(m);
            }
            online = c.owner.equals(loginUser);
            if (!online || m.elems.isEmpty()) {
                m.status = TIMMessageStatus.SendFail;
            }
        }
        if (!online || m.elems.isEmpty()) {
            int code = online ? ERR_INVALID_PARAM : ERR_NOT_LOGGED_IN;
            post(() -> cb.onError(code, online ? "message has no element" : "not logged in"));
            return;
        }
        uploader.execute(() -> {
            try {
                for (TIMElem e : m.elems) {
                    if (e instanceof TIMImageElem) {
                        upload((TIMImageElem) e);
                    }
                }
            } catch (IOException e) {
                m.status = TIMMessageStatus.SendFail;
                post(() -> cb.onError(ERR_FILE, "image upload failed: " + e.getMessage()));
                return;
            }
            synchronized (IMStore.class) {
                m.status = TIMMessageStatus.SendSucc;
                handTo(c.peer, m);
            }
            tellServer(c.peer, m);
            post(() -> cb.onSuccess(m));
        });
    }

    static TIMMessage deliverFrom(String sender, String receiver, TIMMessage m) {
        // an image from its path is uploaded first, as the sender's SDK does
        for (TIMElem e : m.elems) {
            if (e instanceof TIMImageElem && !((TIMImageElem) e).getPath().isEmpty()) {
                try {
                    upload((TIMImageElem) e);
                } catch (IOException x) {
                    throw new java.io.UncheckedIOException(x);
                }
            }
        }
        TIMMessage copy;
        synchronized (IMStore.class) {
            // sent as the IM server's own sending does: the sender's history gets no copy
            m.sender = sender;
            m.self = true;
            m.read = true;
            m.status = TIMMessageStatus.SendSucc;
            copy = handTo(receiver, m);
        }
        tellServer(receiver, m);
        return copy;
    }

    /** Outside the store's lock: the server's side may send messages of its own. */
    private static void tellServer(String receiver, TIMMessage m) {
        java.util.function.BiConsumer<String, TIMMessage> server = afterSend;
        if (server != null && !receiver.equals(m.sender)) {
            server.accept(receiver, m);
        }
    }

    /** What others sent owner, as the IM server keeps it. */
    public static synchronized List<TIMMessage> received(String owner) {
        List<TIMMessage> list = new ArrayList<>();
        for (TIMConversation c : users(owner).values()) {
            for (TIMMessage m : c.messages) {
                if (!m.self) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    /** Stores the receiver's copy of a sent message and queues it for the receiver's listeners. */
    private static synchronized TIMMessage handTo(String receiver, TIMMessage m) {
        if (receiver.equals(m.sender)) {
            return m;
        }
        TIMConversation rc = conversation(receiver, m.sender);
        TIMMessage copy = new TIMMessage();
        copy.msgUniqueId = m.msgUniqueId;
        copy.timestamp = m.timestamp;
        for (TIMElem e : m.elems) {
            copy.elems.add(e.forPeer());
        }
        copy.sender = m.sender;
        copy.conversation = rc;
        copy.status = TIMMessageStatus.SendSucc;
        copy.offlinePushSettings = m.offlinePushSettings;
        rc.messages.add(copy);
        queue(undelivered, receiver).add(copy);
        if (receiver.equals(loginUser)) {
            post(IMStore::flush);
        } else if (receiver.equals(deviceUser) && offlinePushListener != null && offlinePushSettings != null
                && offlinePushSettings.isEnabled() && (m.offlinePushSettings == null || m.offlinePushSettings.isEnabled())) {
            TIMOfflinePushListener l = offlinePushListener;
            post(() -> l.handleNotification(new TIMOfflinePushNotification(copy)));
        }
        return copy;
    }

    private static <T> List<T> queue(Map<String, List<T>> map, String user) {
        List<T> q = map.get(user);
        if (q == null) {
            q = new ArrayList<>();
            map.put(user, q);
        }
        return q;
    }

    /** Hands the logged-in user's queued messages and receipts to the registered listeners. */
    private static void flush() {
        final TIMUserConfig config = userConfig;
        final List<TIMMessage> messages = new ArrayList<>();
        final List<TIMMessageReceipt> receipts = new ArrayList<>();
        synchronized (IMStore.class) {
            if (loginUser == null) {
                return;
            }
            if (!listeners.isEmpty()) {
                messages.addAll(queue(undelivered, loginUser));
                undelivered.remove(loginUser);
            }
            if (config.receiptListener != null && config.readReceipt) {
                receipts.addAll(queue(untoldReceipts, loginUser));
                untoldReceipts.remove(loginUser);
            }
        }
        if (messages.isEmpty() && receipts.isEmpty()) {
            return;
        }
        post(() -> {
            if (!messages.isEmpty()) {
                if (config.refreshListener != null) {
                    LinkedHashSet<TIMConversation> changed = new LinkedHashSet<>();
                    for (TIMMessage m : messages) {
                        changed.add(m.conversation);
                    }
                    config.refreshListener.onRefreshConversation(new ArrayList<>(changed));
                }
                for (TIMMessageListener l : listeners) {
                    if (l.onNewMessages(new ArrayList<>(messages))) {
                        break;
                    }
                }
            }
            if (!receipts.isEmpty()) {
                config.receiptListener.onRecvReceipt(receipts);
            }
        });
    }

    /** Keeps the image under the SDK's files and adds its thumbnail (198), large (720) and original sizes. */
    private static void upload(TIMImageElem e) throws IOException {
        File src = new File(e.getPath());
        if (!src.isFile()) {
            throw new FileNotFoundException(e.getPath());
        }
        e.taskId = (int) (nextId() & 0x7fffffff);
        e.uploadingProgress = 0;
        File dir;
        synchronized (IMStore.class) {
            dir = new File(context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir")), "imsdk/images");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no image folder " + dir);
        }
        String base = new File(dir, Long.toString(e.taskId)).getPath();
        List<TIMImage> images = new ArrayList<>();
        images.add(scaled(src, 198, new File(base + "_198")));
        e.uploadingProgress = 30;
        images.add(scaled(src, 720, new File(base + "_720")));
        e.uploadingProgress = 60;
        File original = new File(base + "_0");
        copy(src, original);
        BitmapFactory.Options o = bounds(src);
        images.add(new TIMImage("file://" + original.getPath(), original.length(), o.outWidth, o.outHeight));
        e.imageList.clear();
        e.imageList.addAll(images);
        e.uploadingProgress = 100;
    }

    private static BitmapFactory.Options bounds(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o;
    }

    private static TIMImage scaled(File src, int maxSide, File dest) throws IOException {
        BitmapFactory.Options o = bounds(src);
        int w = Math.max(o.outWidth, 0);
        int h = Math.max(o.outHeight, 0);
        Bitmap bitmap = w > 0 && h > 0 ? BitmapFactory.decodeFile(src.getPath()) : null;
        if (bitmap == null) {
            // not decodable here: kept as it is
            copy(src, dest);
        } else {
            float scale = Math.min(1f, maxSide / (float) Math.max(w, h));
            w = Math.max(1, Math.round(w * scale));
            h = Math.max(1, Math.round(h * scale));
            Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
            try (OutputStream out = new FileOutputStream(dest)) {
                small.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
        }
        return new TIMImage("file://" + dest.getPath(), dest.length(), w, h);
    }

    private static void copy(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    // ---- local history, unread counts, read receipts (TIMConversationExt / TIMMessageExt) ----

    /** Up to count messages older than last (newest first), or the newest ones when last is null. */
    public static synchronized List<TIMMessage> page(TIMConversation c, int count, TIMMessage last) {
        List<TIMMessage> all = c.messages;
        int end = all.size();
        if (last != null) {
            end = 0;
            while (end < all.size() && all.get(end).msgUniqueId != last.msgUniqueId
                    && all.get(end).timestamp <= last.timestamp) {
                end++;
            }
        }
        List<TIMMessage> result = new ArrayList<>(all.subList(Math.max(0, end - Math.max(count, 0)), end));
        Collections.reverse(result);
        return result;
    }

    public static synchronized long unread(TIMConversation c) {
        long n = 0;
        for (TIMMessage m : c.messages) {
            if (!m.self && !m.read) {
                n++;
            }
        }
        return n;
    }

    /** Marks what the peer sent up to upTo (all when null) read, and queues a receipt for the peer. */
    public static void setRead(TIMConversation c, TIMMessage upTo, TIMCallBack cb) {
        synchronized (IMStore.class) {
            boolean newlyRead = false;
            for (TIMMessage m : c.messages) {
                if (!m.self && !m.read) {
                    m.read = true;
                    newlyRead = true;
                    for (TIMMessage theirs : conversation(c.peer, c.owner).messages) {
                        if (theirs.msgUniqueId == m.msgUniqueId) {
                            theirs.peerRead = true;
                        }
                    }
                }
                if (upTo != null && m.msgUniqueId == upTo.msgUniqueId) {
                    break;
                }
            }
            if (newlyRead) {
                queue(untoldReceipts, c.peer).add(new TIMMessageReceipt(conversation(c.peer, c.owner), System.currentTimeMillis() / 1000));
            }
        }
        post(cb::onSuccess);
        flush();
    }

    public static void deleteLocal(TIMConversation c, TIMCallBack cb) {
        synchronized (IMStore.class) {
            c.messages.clear();
        }
        post(cb::onSuccess);
    }

    public static synchronized boolean isRead(TIMMessage m) {
        return m.self || m.read;
    }

    public static synchronized boolean isPeerRead(TIMMessage m) {
        return m.self && m.peerRead;
    }

    public static synchronized boolean remove(TIMMessage m) {
        boolean removed = m.conversation != null && m.conversation.messages.remove(m);
        m.status = TIMMessageStatus.HasDeleted;
        return removed;
    }
}
