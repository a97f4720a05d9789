package PUSHAPI;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** The ack of a push batch ("wnscloud.pushrsp"). */
public final class PushRsp extends JceStruct {

    public PushRsp()
    {
    }

    public PushRsp(long ptime, String Mark, byte flag, String sUID)
    {
        this.ptime = ptime;
        this.Mark = Mark;
        this.flag = flag;
        this.sUID = sUID;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(ptime, 0);
        if (Mark != null)
        {
            pOs.write(Mark, 1);
        }
        pOs.write(flag, 2);
        if (sUID != null)
        {
            pOs.write(sUID, 3);
        }
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.ptime = pIs.read(this.ptime, 0, false);
        this.Mark = pIs.readString(1, false);
        this.flag = pIs.read(this.flag, 2, false);
        this.sUID = pIs.readString(3, false);
    }

    private static final long serialVersionUID = 1L;
    public long ptime = 0L;
    public String Mark = "";
    public byte flag = 0;
    public String sUID = "";

}
