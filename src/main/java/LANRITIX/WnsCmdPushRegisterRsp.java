/*
 * Returns a UID byte array at JCE tag 1 and a sUID string at tag 2, with nothing at tag 0. writeTo
 * skips null fields, and readFrom reads both tags as optional.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdPushRegisterRsp extends JceStruct {

    /**
     * Create a new WnsCmdPushRegisterRsp.
     */
    public WnsCmdPushRegisterRsp()
    {
    }

    /**
     * Create a new WnsCmdPushRegisterRsp.
     */
    public WnsCmdPushRegisterRsp(byte[] UID, String sUID)
    {
        this.UID = UID;
        this.sUID = sUID;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (UID != null)
        {
            pOs.write(UID, 1);
        }
        if (sUID != null)
        {
            pOs.write(sUID, 2);
        }
    }

    /**
     * Created on the first readFrom, unlike the request's static-block templates, and shared by
     * all instances as the byte-array template for tag 1.
     */
    static byte[] cache_UID;

    public final void readFrom(JceInputStream pIs)
    {
        if (cache_UID == null)
        {
            cache_UID = new byte[1];
            cache_UID[0] = 0;
        }
        this.UID = (byte[]) pIs.read(cache_UID, 1, false);
        this.sUID = pIs.readString(2, false);
    }

    public byte[] UID = null;
    public String sUID = "";

}
