package PUSHAPI;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

/** A push batch in the BusiBuff of a "wns.push" packet; ptime and Mark come back in the PushRsp ack. */
public final class Push extends JceStruct {

    public Push()
    {
    }

    public Push(long ptime, ArrayList<STMsg> vecMsg, String Mark, String sUID)
    {
        this.ptime = ptime;
        this.vecMsg = vecMsg;
        this.Mark = Mark;
        this.sUID = sUID;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(ptime, 0);
        if (vecMsg != null)
        {
            pOs.write(vecMsg, 1);
        }
        if (Mark != null)
        {
            pOs.write(Mark, 2);
        }
        if (sUID != null)
        {
            pOs.write(sUID, 3);
        }
    }

    static ArrayList<STMsg> cache_vecMsg = new ArrayList<STMsg>();

    static
    {
        cache_vecMsg.add(new STMsg());
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.ptime = pIs.read(this.ptime, 0, false);
        this.vecMsg = (ArrayList<STMsg>) pIs.read(cache_vecMsg, 1, false);
        this.Mark = pIs.readString(2, false);
        this.sUID = pIs.readString(3, false);
    }

    private static final long serialVersionUID = 1L;
    public long ptime = 0L;
    public ArrayList<STMsg> vecMsg = null;
    public String Mark = "";
    public String sUID = "";

}
