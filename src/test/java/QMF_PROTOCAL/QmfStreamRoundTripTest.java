package QMF_PROTOCAL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import LANRITIX.SdkConnMgrInfo;
import LANRITIX.WnsCloudCmdGetB2Rsp;
import LANRITIX.WnsCloudCmdGetWidRsp;
import LANRITIX.WnsCmdHandShakeReq;

import com.qq.jce.wup.WupAttributes;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import org.junit.Test;

import java.util.HashMap;

/** A LANRITIX request and reply travel inside the QMF envelope and come back field for field. */
public class QmfStreamRoundTripTest {

    private static byte[] encode(JceStruct s) {
        JceOutputStream os = new JceOutputStream();
        os.setServerEncoding("UTF-8");
        s.writeTo(os);
        return os.toByteArray();
    }

    private static <T extends JceStruct> T decode(T s, byte[] data) {
        JceInputStream is = new JceInputStream(data);
        is.setServerEncoding("UTF-8");
        s.readFrom(is);
        return s;
    }

    @Test
    public void handshakeRequestRoundTripsInUpstream() {
        WupAttributes extra = new WupAttributes();
        extra.setEncodeName("UTF-8");
        extra.put("conf_info_req", new mobile_get_config_req(1000, (byte) 2, "cookie"));
        byte[] busi = encode(new WnsCmdHandShakeReq(1, new SdkConnMgrInfo((byte) 4, (byte) 5, (byte) 0)));
        UserAgent ua = new UserAgent();
        ua.channel = "dev";
        ua.platform = 2;
        QmfUpstream up = new QmfUpstream(7, 1000, 0L, "qua", "wnscloud.handshake", "", new QmfTokenInfo(0, new byte[] {0, 0}, new HashMap<Integer, byte[]>(0)),
                new QmfClientIpInfo((byte) 0, (short) 0, 0, null), busi, extra.encode(), 1L, 0L, "wnscloud.handshake", ua);

        QmfUpstream got = decode(new QmfUpstream(), encode(up));
        assertEquals(7, got.Seq);
        assertEquals("wnscloud.handshake", got.ServiceCmd);
        assertArrayEquals(new byte[] {0, 0}, got.Token.Key);
        assertNull(got.IpInfo.ClientIpv6);
        assertEquals("dev", got.ua.channel);
        assertEquals(2, got.ua.platform);
        WnsCmdHandShakeReq req = decode(new WnsCmdHandShakeReq(), got.BusiBuff);
        assertEquals(1, req.type);
        assertEquals(4, req.mgr_info.ip_principle);
        assertEquals(5, req.mgr_info.apn_type);
        WupAttributes gotExtra = new WupAttributes();
        gotExtra.decode(got.Extra);
        mobile_get_config_req conf = (mobile_get_config_req) gotExtra.get("conf_info_req");
        assertEquals(2, conf.scene);
        assertEquals("cookie", conf.cookies);
    }

    @Test
    public void getWidReplyRoundTripsInDownstream() {
        byte[] b2 = encode(new WnsCloudCmdGetB2Rsp(new byte[] {1, 2}, new byte[] {3, 4, 5}));
        WupAttributes extra = new WupAttributes();
        extra.put("busiCompCtl", new QmfBusiControl(0));
        extra.put("reconnect", 1);
        QmfDownstream down = new QmfDownstream(9, 42L, 0, 0, "wnscloud.getwid",
                encode(new WnsCloudCmdGetWidRsp(42L, null, b2)), extra.encode(), null, "42");

        QmfDownstream got = decode(new QmfDownstream(), encode(down));
        assertEquals(9, got.Seq);
        assertEquals(42L, got.Uin);
        assertEquals("wnscloud.getwid", got.ServiceCmd);
        WnsCloudCmdGetWidRsp wid = decode(new WnsCloudCmdGetWidRsp(), got.BusiBuff);
        assertEquals(42L, wid.wid);
        assertNull(wid.public_serverkey);
        WnsCloudCmdGetB2Rsp ticket = decode(new WnsCloudCmdGetB2Rsp(), wid.encode_B2);
        assertArrayEquals(new byte[] {1, 2}, ticket.GTKEY_B2);
        assertArrayEquals(new byte[] {3, 4, 5}, ticket.B2);
        WupAttributes gotExtra = new WupAttributes();
        gotExtra.decode(got.Extra);
        assertEquals(1, ((Integer) gotExtra.get("reconnect")).intValue());
        assertEquals(0, ((QmfBusiControl) gotExtra.get("busiCompCtl")).compFlag);
    }
}
