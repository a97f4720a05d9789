package PUSHAPI;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** One pushed message: its tag, flag (bit 1 = deliver even if not newer), time and data. */
public final class STMsg extends JceStruct {

    public STMsg()
    {
    }

    public STMsg(String MsgTag, byte Flag, long AddTime, byte[] Data)
    {
        this.MsgTag = MsgTag;
        this.Flag = Flag;
        this.AddTime = AddTime;
        this.Data = Data;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (MsgTag != null)
        {
            pOs.write(MsgTag, 0);
        }
        pOs.write(Flag, 1);
        pOs.write(AddTime, 2);
        if (Data != null)
        {
            pOs.write(Data, 3);
        }
    }

    static byte[] cache_Data = new byte[1];

    public final void readFrom(JceInputStream pIs)
    {
        this.MsgTag = pIs.readString(0, false);
        this.Flag = pIs.read(this.Flag, 1, false);
        this.AddTime = pIs.read(this.AddTime, 2, false);
        this.Data = pIs.read(cache_Data, 3, false);
    }

    private static final long serialVersionUID = 1L;
    public String MsgTag = "";
    public byte Flag = 0;
    public long AddTime = 0L;
    public byte[] Data = null;

}
