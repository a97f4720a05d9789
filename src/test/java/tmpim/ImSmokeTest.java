package tmpim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.tencent.imsdk.*;
import com.tencent.imsdk.ext.message.*;
import java.io.File;
import java.io.FileOutputStream;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImSmokeTest {
    final List<String> log = new ArrayList<>();
    TIMCallBack cb(String n) { return new TIMCallBack() { public void onError(int c, String d) { log.add(n + " err " + c); } public void onSuccess() { log.add(n + " ok"); } }; }
    void idle() throws Exception { for (int i = 0; i < 20; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); } }

    @Test public void flow() throws Exception {
        TIMSdkConfig cfg = new TIMSdkConfig(1400038057);
        assertTrue(TIMManager.getInstance().init(RuntimeEnvironment.getApplication(), cfg));
        final List<TIMMessage> got = new ArrayList<>();
        final List<TIMMessageReceipt> receipts = new ArrayList<>();
        TIMUserConfig uc = new TIMUserConfig();
        uc.setRefreshListener(new TIMRefreshListener() { public void onRefresh() { log.add("refresh"); } public void onRefreshConversation(List<TIMConversation> l) { log.add("refreshConv " + l.size()); } });
        TIMUserConfigMsgExt mx = new TIMUserConfigMsgExt(uc).enableReadReceipt(true);
        mx.setMessageReceiptListener(l -> receipts.addAll(l));
        TIMManager.getInstance().setUserConfig(mx);
        TIMManager.getInstance().addMessageListener(l -> { got.addAll(l); return false; });
        TIMManager.getInstance().login("alice", "sig", cb("login"));
        idle();
        TIMConversation c = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "bob");
        TIMMessage m = new TIMMessage(); TIMTextElem t = new TIMTextElem(); t.setText("hi"); m.addElement(t);
        final List<TIMMessage> sent = new ArrayList<>();
        c.sendMessage(m, new TIMValueCallBack<TIMMessage>() { public void onError(int code, String d) { log.add("send err"); } public void onSuccess(TIMMessage v) { sent.add(v); } });
        assertEquals(TIMMessageStatus.Sending, m.status());
        idle();
        assertEquals(1, sent.size()); assertEquals(TIMMessageStatus.SendSucc, m.status());
        // image
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(f)) { bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o); }
        TIMMessage im = new TIMMessage(); TIMImageElem ie = new TIMImageElem(); ie.setPath(f.getPath()); im.addElement(ie);
        c.sendMessage(im, new TIMValueCallBack<TIMMessage>() { public void onError(int code, String d) { log.add("img err " + d); } public void onSuccess(TIMMessage v) { sent.add(v); } });
        idle();
        assertEquals(2, sent.size());
        for (TIMImage i : ie.getImageList()) log.add(i.getUrl() + " " + i.getSize() + " " + i.getWidth() + "x" + i.getHeight());
        // message from bob
        TIMCustomElem ce = new TIMCustomElem(); ce.setData("{\"Type\":\"ADD_FRIEND\"}".getBytes());
        TIMManager.deliverFrom("bob", "alice", ce);
        idle();
        assertEquals(1, got.size()); assertEquals("bob", got.get(0).getSender()); assertFalse(got.get(0).isSelf());
        TIMConversationExt ext = new TIMConversationExt(c);
        assertEquals(1, ext.getUnreadMessageNum());
        final List<TIMMessage> page = new ArrayList<>();
        ext.getLocalMessage(2, null, new TIMValueCallBack<List<TIMMessage>>() { public void onError(int a, String b) {} public void onSuccess(List<TIMMessage> l) { page.addAll(l); } });
        idle();
        assertEquals(2, page.size()); assertEquals("bob", page.get(0).getSender());
        ext.getLocalMessage(2, page.get(1), new TIMValueCallBack<List<TIMMessage>>() { public void onError(int a, String b) {} public void onSuccess(List<TIMMessage> l) { page.addAll(l); } });
        idle();
        assertEquals(3, page.size());
        ext.setReadMessage(null, cb("read")); idle();
        assertEquals(0, ext.getUnreadMessageNum());
        // bob logs in, reads alice's messages; alice gets receipt on next login
        TIMManager.getInstance().logout(cb("logout"));
        TIMManager.getInstance().login("bob", "sig", cb("login bob")); idle();
        log.add("bob got " + got.size());
        TIMConversation cb2 = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "alice");
        new TIMConversationExt(cb2).setReadMessage(null, cb("bobread")); idle();
        TIMManager.getInstance().login("alice", "sig", cb("login alice2")); idle();
        assertEquals(1, receipts.size());
        assertTrue(new TIMMessageExt(m).isPeerReaded());
        System.out.println("LOG " + log);
    }
}
