package QMF_PROTOCAL;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * The body of every reply or push packet. WnsCode is the access layer's result, BizCode the
 * business server's; BusiBuff holds the business reply and Extra a WupAttributes block.
 */
public final class QmfDownstream extends JceStruct {

    public QmfDownstream()
    {
    }

    public QmfDownstream(int Seq, long Uin, int WnsCode, int BizCode, String ServiceCmd, byte[] BusiBuff, byte[] Extra, String BizErrorMsg, String Uid)
    {
        this.Seq = Seq;
        this.Uin = Uin;
        this.WnsCode = WnsCode;
        this.BizCode = BizCode;
        this.ServiceCmd = ServiceCmd;
        this.BusiBuff = BusiBuff;
        this.Extra = Extra;
        this.BizErrorMsg = BizErrorMsg;
        this.Uid = Uid;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(Seq, 0);
        pOs.write(Uin, 1);
        pOs.write(WnsCode, 2);
        pOs.write(BizCode, 3);
        if (ServiceCmd != null)
        {
            pOs.write(ServiceCmd, 4);
        }
        if (BusiBuff != null)
        {
            pOs.write(BusiBuff, 5);
        }
        if (Extra != null)
        {
            pOs.write(Extra, 6);
        }
        if (BizErrorMsg != null)
        {
            pOs.write(BizErrorMsg, 7);
        }
        if (Uid != null)
        {
            pOs.write(Uid, 8);
        }
    }

    static byte[] cache_bytes = new byte[1];

    public final void readFrom(JceInputStream pIs)
    {
        this.Seq = pIs.read(this.Seq, 0, false);
        this.Uin = pIs.read(this.Uin, 1, false);
        this.WnsCode = pIs.read(this.WnsCode, 2, false);
        this.BizCode = pIs.read(this.BizCode, 3, false);
        this.ServiceCmd = pIs.readString(4, false);
        this.BusiBuff = pIs.read(cache_bytes, 5, false);
        this.Extra = pIs.read(cache_bytes, 6, false);
        this.BizErrorMsg = pIs.readString(7, false);
        this.Uid = pIs.readString(8, false);
    }

    private static final long serialVersionUID = 1L;
    public int Seq = 0;
    public long Uin = 0L;
    public int WnsCode = 0;
    public int BizCode = 0;
    public String ServiceCmd = "";
    public byte[] BusiBuff = null;
    public byte[] Extra = null;
    public String BizErrorMsg = "";
    public String Uid = "";

}
