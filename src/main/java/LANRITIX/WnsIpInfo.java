/*
 * Describes one endpoint as an int ip, a short port, an apn byte and a remark string at JCE tags 0
 * to 3. writeTo emits the three numbers unconditionally and the remark only when non-null;
 * readFrom treats every tag as optional.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsIpInfo extends JceStruct {

    /**
     * Create a new WnsIpInfo.
     */
    public WnsIpInfo()
    {
    }

    /**
     * Create a new WnsIpInfo.
     */
    public WnsIpInfo(int ip, short port, byte apn, String remark)
    {
        this.ip = ip;
        this.port = port;
        this.apn = apn;
        this.remark = remark;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(ip, 0);
        pOs.write(port, 1);
        pOs.write(apn, 2);
        if (remark != null)
        {
            pOs.write(remark, 3);
        }
    }

    public final void readFrom(JceInputStream pIs)
    {
        // Each numeric read passes the current field as the default, so a missing tag leaves 0 on
        // a fresh instance.
        this.ip = pIs.read(this.ip, 0, false);
        this.port = pIs.read(this.port, 1, false);
        this.apn = pIs.read(this.apn, 2, false);
        this.remark = pIs.readString(3, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -1678250960479410736L;
    public int ip = 0;
    public short port = 0;
    public byte apn = 0;
    public String remark = "";

}
