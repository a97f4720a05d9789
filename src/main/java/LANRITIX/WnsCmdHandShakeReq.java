/*
 * Encodes a handshake request as a JCE struct, with an int type at tag 0 and a nested
 * SdkConnMgrInfo at tag 1 that writeTo omits when null. readFrom reads both tags as optional and
 * decodes tag 1 against a shared SdkConnMgrInfo template.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdHandShakeReq extends JceStruct {

    /**
     * Create a new WnsCmdHandShakeReq.
     */
    public WnsCmdHandShakeReq()
    {
    }

    /**
     * Create a new WnsCmdHandShakeReq.
     */
    public WnsCmdHandShakeReq(int type, SdkConnMgrInfo mgr_info)
    {
        this.type = type;
        this.mgr_info = mgr_info;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(type, 0);
        if (mgr_info != null)
        {
            pOs.write(mgr_info, 1);
        }
    }

    /**
     * Lazily created template shared by all instances; it tells the stream which struct class to
     * decode for tag 1.
     */
    static SdkConnMgrInfo defaultMgrInfo;

    public final void readFrom(JceInputStream pIs)
    {
        this.type = pIs.read(this.type, 0, false);
        if (defaultMgrInfo == null)
        {
            defaultMgrInfo = new SdkConnMgrInfo();
        }
        this.mgr_info = (SdkConnMgrInfo) pIs.read(defaultMgrInfo, 1, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -5018832311788705350L;
    public int type = 0;
    public SdkConnMgrInfo mgr_info = null;

}
