package QMF_LOG;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/** One chunk of an uploaded log: its text or binary detail and its offset in the file. */
public final class LogInfo extends JceStruct {

    public LogInfo()
    {
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(time, 0);
        pOs.write(hint1, 1);
        pOs.write(hint2, 2);
        pOs.write(loglevel, 3);
        if (log_detail != null)
        {
            pOs.write(log_detail, 4);
        }
        if (log_binary_detail != null)
        {
            pOs.write(log_binary_detail, 5);
        }
        pOs.write(offset, 6);
    }

    static byte[] cache_log_binary_detail = new byte[1];

    public final void readFrom(JceInputStream pIs)
    {
        this.time = pIs.read(this.time, 0, false);
        this.hint1 = pIs.read(this.hint1, 1, false);
        this.hint2 = pIs.read(this.hint2, 2, false);
        this.loglevel = pIs.read(this.loglevel, 3, false);
        this.log_detail = pIs.readString(4, false);
        this.log_binary_detail = pIs.read(cache_log_binary_detail, 5, false);
        this.offset = pIs.read(this.offset, 6, false);
    }

    private static final long serialVersionUID = 1L;
    public long time = 0L;
    public int hint1 = 0;
    public int hint2 = 0;
    public int loglevel = 0;
    public String log_detail = "";
    public byte[] log_binary_detail = null;
    public int offset = 0;

}
