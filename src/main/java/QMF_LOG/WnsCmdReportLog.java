package QMF_LOG;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

/** The body of "wnscloud.reportlog": log chunks with the user's feedback and the batch they belong to. */
public final class WnsCmdReportLog extends JceStruct {

    public WnsCmdReportLog()
    {
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (loglist != null)
        {
            pOs.write(loglist, 0);
        }
        pOs.write(plat, 1);
        pOs.write(size, 2);
        if (sUID != null)
        {
            pOs.write(sUID, 3);
        }
        if (UID != null)
        {
            pOs.write(UID, 4);
        }
        if (sFeedbackTitle != null)
        {
            pOs.write(sFeedbackTitle, 5);
        }
        if (sFeedback != null)
        {
            pOs.write(sFeedback, 6);
        }
        if (category != null)
        {
            pOs.write(category, 7);
        }
        pOs.write(total_size, 8);
        if (attach_info != null)
        {
            pOs.write(attach_info, 9);
        }
        pOs.write(batchid, 10);
    }

    static ArrayList<LogInfo> cache_loglist = new ArrayList<LogInfo>();
    static byte[] cache_UID = new byte[1];

    static
    {
        cache_loglist.add(new LogInfo());
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.loglist = (ArrayList<LogInfo>) pIs.read(cache_loglist, 0, false);
        this.plat = pIs.read(this.plat, 1, false);
        this.size = pIs.read(this.size, 2, false);
        this.sUID = pIs.readString(3, false);
        this.UID = pIs.read(cache_UID, 4, false);
        this.sFeedbackTitle = pIs.readString(5, false);
        this.sFeedback = pIs.readString(6, false);
        this.category = pIs.readString(7, false);
        this.total_size = pIs.read(this.total_size, 8, false);
        this.attach_info = pIs.readString(9, false);
        this.batchid = pIs.read(this.batchid, 10, false);
    }

    private static final long serialVersionUID = 1L;
    public ArrayList<LogInfo> loglist = null;
    public int plat = 0;
    public int size = 0;
    public String sUID = "";
    public byte[] UID = null;
    public String sFeedbackTitle = "";
    public String sFeedback = "";
    public String category = "";
    public int total_size = 0;
    public String attach_info = "";
    public long batchid = 0L;

}
