// Stand-in for the WNS access server (it can't be had): a loopback server that speaks the packet format
// the client builds (WupRequestPacker, Request.buildPacket) and parses (RequestManager.onRecv).
package com.tencent.wns.standin;

import LANRITIX.WnsCloudCmdGetB2Rsp;
import LANRITIX.WnsCloudCmdGetWidReq;
import LANRITIX.WnsCloudCmdGetWidRsp;
import LANRITIX.WnsCmdPushRegisterReq;
import LANRITIX.WnsCmdPushRegisterRsp;
import PUSHAPI.Push;
import PUSHAPI.STMsg;
import QMF_PROTOCAL.QmfDownstream;
import QMF_PROTOCAL.QmfUpstream;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import crypto.cipher.util.SymmetricCipher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Answers wnscloud.handshake, getwid (issues a wid and its B2 ticket), heartbeat, push register,
 * bind/unbind, pushrsp, reportlog (kept) and ping; any other command is a transfer whose body is a raw
 * HTTP request: it is sent to the API stand-in and its raw HTTP response is the reply. Pushes that a
 * PushSource queues for a session's uid go down as "wns.push" packets.
 * Start (with the API stand-in in the same JVM): java -cp CLASSPATH com.tencent.wns.standin.WnsAccessServer [wnsPort] [apiPort]
 */
public final class WnsAccessServer {
    static final Logger LOG = Logger.getLogger("WnsAccessServer");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** Where pushes for a uid come from, and which uid bound a wid. */
    public interface PushSource {
        List<String> takePushes(String uid);

        String uidOfWid(String wid);
    }

    private static final class Ticket {
        final long wid;
        final byte[] gtKey;

        Ticket(long wid, byte[] gtKey) {
            this.wid = wid;
            this.gtKey = gtKey;
        }
    }

    private final ServerSocket server;
    private final String apiBase;
    private volatile PushSource pushSource;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextWid = new AtomicLong(10001);
    private final Map<String, Ticket> ticketsByB2 = new ConcurrentHashMap<String, Ticket>();
    private final Map<Long, String> boundUids = new ConcurrentHashMap<Long, String>();
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    /** The log chunks that clients uploaded (wnscloud.reportlog bodies). */
    public final List<byte[]> uploadedLogs = new CopyOnWriteArrayList<byte[]>();
    private volatile boolean running = true;

    public WnsAccessServer(int port, String apiBaseUrl) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        apiBase = apiBaseUrl.endsWith("/") ? apiBaseUrl.substring(0, apiBaseUrl.length() - 1) : apiBaseUrl;
        daemon("WnsAccessServer.accept", new Runnable() {
            public void run() {
                accept();
            }
        });
        daemon("WnsAccessServer.push", new Runnable() {
            public void run() {
                pollPushes();
            }
        });
        LOG.info("WNS access stand-in on 127.0.0.1:" + getPort() + ", API at " + apiBase);
    }

    /** Starts the API stand-in (second argument: its port) and this server beside it, linked for pushes. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("wns.port", "14000"));
        int apiPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("api.port", "8080"));
        final com.here.chat.stub.server.ApiServer api = new com.here.chat.stub.server.ApiServer(apiPort, "/");
        WnsAccessServer wns = new WnsAccessServer(port, "http://127.0.0.1:" + apiPort);
        wns.setPushSource(new PushSource() {
            public List<String> takePushes(String uid) {
                return api.takePushes(uid);
            }

            public String uidOfWid(String wid) {
                return api.uidOfWid(wid);
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setPushSource(PushSource source) {
        this.pushSource = source;
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Client c : clients) c.close();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (running) {
            try {
                final Client c = new Client(server.accept());
                clients.add(c);
                daemon("WnsAccessServer.client", new Runnable() {
                    public void run() {
                        c.serve();
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void pollPushes() {
        while (running) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            PushSource source = pushSource;
            if (source == null) continue;
            for (Client c : clients) {
                if (c.wid == 0) continue;
                String uid = boundUids.get(c.wid);
                if (uid == null) uid = source.uidOfWid(String.valueOf(c.wid));
                if (uid == null) continue;
                List<String> pushes = source.takePushes(uid);
                if (!pushes.isEmpty()) c.push(pushes);
            }
        }
    }

    // ---- JCE helpers ----

    static byte[] encode(JceStruct s) {
        JceOutputStream os = new JceOutputStream();
        os.setServerEncoding("UTF-8");
        s.writeTo(os);
        return os.toByteArray();
    }

    static <T extends JceStruct> T decode(T s, byte[] data) {
        JceInputStream is = new JceInputStream(data);
        is.setServerEncoding("UTF-8");
        s.readFrom(is);
        return s;
    }

    /** One connected client (TCP, or HTTP when its packets come as POST bodies). */
    private final class Client {
        final Socket socket;
        volatile long wid;
        volatile boolean http;
        volatile int appId;
        private final Object writeLock = new Object();

        Client(Socket socket) {
            this.socket = socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            clients.remove(this);
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (running) {
                    byte[] head = new byte[8];
                    in.readFully(head, 0, 4);
                    if (head[0] == 'P') { // an HTTP POST whose body is the packet
                        http = true;
                        skipHttpHeaders(in);
                        in.readFully(head, 0, 4);
                    }
                    in.readFully(head, 4, 4);
                    int len = ByteBuffer.wrap(head, 4, 4).getInt();
                    if (head[0] != 'w' || head[1] != 'n' || head[2] != 's' || len < 8 || len > 8 * 1024 * 1024) {
                        LOG.warning("not a wns packet");
                        break;
                    }
                    byte[] packet = new byte[len];
                    System.arraycopy(head, 0, packet, 0, 8);
                    in.readFully(packet, 8, len - 8);
                    handle(packet);
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        private void skipHttpHeaders(InputStream in) throws IOException {
            int state = 0; // counts \r\n\r\n after the 4 bytes already read
            while (state < 4) {
                int b = in.read();
                if (b < 0) throw new IOException("eof in headers");
                state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            }
        }

        void handle(byte[] p) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(p);
            b.position(8);
            int version = b.get();
            byte crypt = b.get();
            int flags = b.getInt();
            if ((flags & 256) != 0) { // ping: the same packet goes back
                write(p);
                return;
            }
            appId = b.getInt();
            long uin = b.getLong();
            byte[] key = new byte[b.getShort() & 0xffff];
            b.get(key);
            if (version >= 2) b.getInt();
            int seq = version >= 3 ? b.getInt() : 0;
            byte[] body = new byte[b.remaining()];
            b.get(body);
            byte[] gtKey = null;
            if (crypt == 1 || crypt == 3) {
                Ticket t = ticketsByB2.get(new String(key, LATIN1));
                if (t == null) {
                    reply((byte) 2, new byte[0], uin, down(seq, uin, 1065, "", null, "ticket unknown"), 0);
                    return;
                }
                gtKey = t.gtKey;
                body = SymmetricCipher.decrypt(body, body.length, gtKey);
            }
            QmfUpstream up = decode(new QmfUpstream(), body);
            if (up.Seq == 0) up.Seq = seq;
            if (uin != 0) wid = uin;
            QmfDownstream down = answer(up, uin);
            reply(crypt == 1 || crypt == 3 ? crypt : 2, crypt == 1 || crypt == 3 ? key : new byte[0], down.Uin, down, 0, gtKey);
        }

        private QmfDownstream answer(QmfUpstream up, long uin) {
            String cmd = up.ServiceCmd == null ? "" : up.ServiceCmd;
            if (cmd.equals("wnscloud.handshake") || cmd.endsWith(".heartbeat") || cmd.equals("wnscloud.pushrsp")) {
                return down(up.Seq, uin, 0, cmd, new byte[0], null);
            }
            if (cmd.equals("wnscloud.getwid")) {
                WnsCloudCmdGetWidReq req = decode(new WnsCloudCmdGetWidReq(), up.BusiBuff);
                long w = req.wid != 0 ? req.wid : nextWid.getAndIncrement();
                byte[] b2 = new byte[16];
                byte[] gt = new byte[16];
                random.nextBytes(b2);
                random.nextBytes(gt);
                ticketsByB2.put(new String(b2, LATIN1), new Ticket(w, gt));
                wid = w;
                byte[] ticket = encode(new WnsCloudCmdGetB2Rsp(gt, b2));
                return down(up.Seq, w, 0, cmd, encode(new WnsCloudCmdGetWidRsp(w, null, ticket)), null);
            }
            if (cmd.equals("wnscloud.push.register") || cmd.equals("wnscloud.anony.register")) {
                WnsCmdPushRegisterReq req = decode(new WnsCmdPushRegisterReq(), up.BusiBuff);
                String sUid = req.sUID != null && !req.sUID.isEmpty() ? req.sUID : String.valueOf(uin);
                return down(up.Seq, uin, 0, cmd, encode(new WnsCmdPushRegisterRsp(req.UID, sUid)), null);
            }
            if (cmd.equals("wnscloud.bind") || cmd.equals("wnscloud.unbind")) {
                if (cmd.equals("wnscloud.bind") && up.DeviceInfo != null && !up.DeviceInfo.isEmpty()) boundUids.put(uin, up.DeviceInfo);
                else boundUids.remove(uin);
                return down(up.Seq, uin, 0, cmd, new byte[0], null);
            }
            if (cmd.equals("wnscloud.reportlog")) {
                uploadedLogs.add(up.BusiBuff == null ? new byte[0] : up.BusiBuff);
                return down(up.Seq, uin, 0, cmd, new byte[0], null);
            }
            if (cmd.startsWith("wnscloud") || uin == 0) {
                return down(up.Seq, uin, 2103, cmd, null, "unknown command");
            }
            byte[] response;
            try {
                response = forward(up.BusiBuff);
            } catch (IOException e) {
                LOG.warning("transfer " + cmd + " failed: " + e);
                response = rawResponse(502, "Bad Gateway", new ArrayList<String[]>(), new byte[0]);
            }
            // the client reads the HTTP status from BizCode and the reason from BizErrorMsg
            String[] status = new String(response, 0, Math.min(response.length, 256), LATIN1).split("\r\n", 2)[0].split(" ", 3);
            QmfDownstream d = down(up.Seq, uin, 0, cmd, response, status.length > 2 ? status[2] : "");
            d.BizCode = Integer.parseInt(status[1]);
            return d;
        }

        void push(List<String> messages) {
            long now = System.currentTimeMillis();
            ArrayList<STMsg> msgs = new ArrayList<STMsg>();
            for (String m : messages) msgs.add(new STMsg("", (byte) 0, now, m.getBytes(Charset.forName("UTF-8"))));
            QmfDownstream d = down(0, wid, 0, "wns.push", encode(new Push(now, msgs, String.valueOf(now), String.valueOf(wid))), null);
            try {
                reply((byte) 2, new byte[0], wid, d, 1024);
            } catch (IOException e) {
                close();
            }
        }

        private void reply(byte crypt, byte[] key, long uin, QmfDownstream d, int flags) throws IOException {
            reply(crypt, key, uin, d, flags, null);
        }

        private void reply(byte crypt, byte[] key, long uin, QmfDownstream d, int flags, byte[] gtKey) throws IOException {
            byte[] body = encode(d);
            int plainLen = body.length;
            if (gtKey != null) body = SymmetricCipher.encrypt(body, body.length, gtKey);
            ByteBuffer b = ByteBuffer.allocate(36 + key.length + body.length);
            b.put(new byte[] {'w', 'n', 's', 0}).putInt(b.capacity()).put((byte) 4).put(crypt).putInt(flags)
                    .putInt(appId).putLong(uin).putShort((short) key.length).put(key).putInt(plainLen).putInt(d.Seq).put(body);
            write(b.array());
        }

        private void write(byte[] packet) throws IOException {
            synchronized (writeLock) {
                OutputStream os = socket.getOutputStream();
                if (http) {
                    os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + packet.length + "\r\n\r\n").getBytes(LATIN1));
                }
                os.write(packet);
                os.flush();
            }
        }
    }

    static QmfDownstream down(int seq, long uin, int wnsCode, String cmd, byte[] busi, String errMsg) {
        return new QmfDownstream(seq, uin, wnsCode, 0, cmd, busi, null, errMsg, String.valueOf(uin));
    }

    /** Sends the raw HTTP request to the API stand-in and returns its raw HTTP response. */
    byte[] forward(byte[] raw) throws IOException {
        String text = new String(raw, LATIN1);
        int headEnd = text.indexOf("\r\n\r\n");
        if (headEnd < 0) throw new IOException("no HTTP request in the transfer body");
        String[] lines = text.substring(0, headEnd).split("\r\n");
        String[] requestLine = lines[0].split(" ");
        HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + requestLine[1]).openConnection();
        conn.setRequestMethod(requestLine[0]);
        conn.setInstanceFollowRedirects(false);
        // tells the API stand-in that the call came in through WNS
        conn.addRequestProperty(com.here.chat.stub.server.ApiServer.WNS_TRANSFER, "1");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) continue;
            String name = lines[i].substring(0, colon).trim();
            if (name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Connection")) continue;
            conn.addRequestProperty(name, lines[i].substring(colon + 1).trim());
        }
        int bodyStart = headEnd + 4;
        if (bodyStart < raw.length) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(raw, bodyStart, raw.length - bodyStart);
            os.close();
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
            in.close();
        }
        List<String[]> headers = new ArrayList<String[]>();
        for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
            if (h.getKey() == null || h.getKey().equalsIgnoreCase("Content-Length") || h.getKey().equalsIgnoreCase("Transfer-Encoding")
                    || h.getKey().equalsIgnoreCase("Connection")) continue;
            for (String v : h.getValue()) headers.add(new String[] {h.getKey(), v});
        }
        String message = conn.getResponseMessage();
        conn.disconnect();
        return rawResponse(code, message == null ? "" : message, headers, body.toByteArray());
    }

    static byte[] rawResponse(int code, String message, List<String[]> headers, byte[] body) {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n");
        for (String[] h : headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        byte[] head = sb.toString().getBytes(LATIN1);
        byte[] out = new byte[head.length + body.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(body, 0, out, head.length, body.length);
        return out;
    }
}
