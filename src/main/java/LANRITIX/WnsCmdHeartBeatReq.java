/*
 * Encodes a heartbeat request with an int ptime, an optional nested SdkConnMgrInfo and a sense
 * byte. The tags are 1, 2 and 5 rather than consecutive, and readFrom must use exactly these
 * numbers to read back what writeTo emits.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdHeartBeatReq extends JceStruct {

    /**
     * Create a new WnsCmdHeartBeatReq.
     */
    public WnsCmdHeartBeatReq()
    {
    }

    /**
     * Create a new WnsCmdHeartBeatReq.
     */
    public WnsCmdHeartBeatReq(int ptime, SdkConnMgrInfo mgr_info, byte sense)
    {
        this.ptime = ptime;
        this.mgr_info = mgr_info;
        this.sense = sense;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(ptime, 1);
        if (mgr_info != null)
        {
            pOs.write(mgr_info, 2);
        }
        pOs.write(sense, 5);
    }

    /**
     * Shared template created on the first readFrom; it marks tag 2 as an SdkConnMgrInfo struct.
     */
    static SdkConnMgrInfo defaultMgrInfo;

    public final void readFrom(JceInputStream pIs)
    {
        this.ptime = pIs.read(this.ptime, 1, false);
        if (defaultMgrInfo == null)
        {
            defaultMgrInfo = new SdkConnMgrInfo();
        }
        this.mgr_info = (SdkConnMgrInfo) pIs.read(defaultMgrInfo, 2, false);
        // The reads follow the same ascending tag order as writeTo: 1, then 2, then 5.
        this.sense = pIs.read(this.sense, 5, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = 2085279533439817835L;
    public int ptime = 0;
    public SdkConnMgrInfo mgr_info = null;
    public byte sense = 0;

}
