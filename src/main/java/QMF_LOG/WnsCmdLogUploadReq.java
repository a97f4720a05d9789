package QMF_LOG;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** A "wns.logupload" push: the server asks for the log between two times. */
public final class WnsCmdLogUploadReq extends JceStruct {

    public WnsCmdLogUploadReq()
    {
    }

    public WnsCmdLogUploadReq(long starttime, long endtime)
    {
        this.starttime = starttime;
        this.endtime = endtime;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(starttime, 0);
        pOs.write(endtime, 1);
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.starttime = pIs.read(this.starttime, 0, false);
        this.endtime = pIs.read(this.endtime, 1, false);
    }

    private static final long serialVersionUID = 1L;
    public long starttime = 0L;
    public long endtime = 0L;

}
