package QMF_PROTOCAL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * The body of every request packet: the business command and its bytes, with the client's token,
 * address and user agent. Tags 0 to 13 in constructor order.
 */
public final class QmfUpstream extends JceStruct {

    public QmfUpstream()
    {
    }

    public QmfUpstream(int Seq, int Appid, long Uin, String Qua, String ServiceCmd, String DeviceInfo, QmfTokenInfo Token, QmfClientIpInfo IpInfo, byte[] BusiBuff, byte[] Extra, long Flag, long sessionID, String Cmd, UserAgent ua)
    {
        this.Seq = Seq;
        this.Appid = Appid;
        this.Uin = Uin;
        this.Qua = Qua;
        this.ServiceCmd = ServiceCmd;
        this.DeviceInfo = DeviceInfo;
        this.Token = Token;
        this.IpInfo = IpInfo;
        this.BusiBuff = BusiBuff;
        this.Extra = Extra;
        this.Flag = Flag;
        this.sessionID = sessionID;
        this.Cmd = Cmd;
        this.ua = ua;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        // Numbers always go out; null strings, arrays and structs are left out.
        pOs.write(Seq, 0);
        pOs.write(Appid, 1);
        pOs.write(Uin, 2);
        if (Qua != null)
        {
            pOs.write(Qua, 3);
        }
        if (ServiceCmd != null)
        {
            pOs.write(ServiceCmd, 4);
        }
        if (DeviceInfo != null)
        {
            pOs.write(DeviceInfo, 5);
        }
        if (Token != null)
        {
            pOs.write(Token, 6);
        }
        if (IpInfo != null)
        {
            pOs.write(IpInfo, 7);
        }
        if (BusiBuff != null)
        {
            pOs.write(BusiBuff, 8);
        }
        if (Extra != null)
        {
            pOs.write(Extra, 9);
        }
        pOs.write(Flag, 10);
        pOs.write(sessionID, 11);
        if (Cmd != null)
        {
            pOs.write(Cmd, 12);
        }
        if (ua != null)
        {
            pOs.write(ua, 13);
        }
    }

    static QmfTokenInfo cache_Token = new QmfTokenInfo();
    static QmfClientIpInfo cache_IpInfo = new QmfClientIpInfo();
    static UserAgent cache_ua = new UserAgent();
    static byte[] cache_bytes = new byte[1];

    public final void readFrom(JceInputStream pIs)
    {
        this.Seq = pIs.read(this.Seq, 0, false);
        this.Appid = pIs.read(this.Appid, 1, false);
        this.Uin = pIs.read(this.Uin, 2, false);
        this.Qua = pIs.readString(3, false);
        this.ServiceCmd = pIs.readString(4, false);
        this.DeviceInfo = pIs.readString(5, false);
        this.Token = (QmfTokenInfo) pIs.read(cache_Token, 6, false);
        this.IpInfo = (QmfClientIpInfo) pIs.read(cache_IpInfo, 7, false);
        this.BusiBuff = pIs.read(cache_bytes, 8, false);
        this.Extra = pIs.read(cache_bytes, 9, false);
        this.Flag = pIs.read(this.Flag, 10, false);
        this.sessionID = pIs.read(this.sessionID, 11, false);
        this.Cmd = pIs.readString(12, false);
        this.ua = (UserAgent) pIs.read(cache_ua, 13, false);
    }

    private static final long serialVersionUID = 1L;
    public int Seq = 0;
    public int Appid = 0;
    public long Uin = 0L;
    public String Qua = "";
    public String ServiceCmd = "";
    public String DeviceInfo = "";
    public QmfTokenInfo Token = null;
    public QmfClientIpInfo IpInfo = null;
    public byte[] BusiBuff = null;
    public byte[] Extra = null;
    /** Bit 1: the client wants the outer ack. */
    public long Flag = 0L;
    public long sessionID = 0L;
    public String Cmd = "";
    public UserAgent ua = null;

}
