/*
 * Holds three byte settings and encodes them as a JCE struct: writeTo puts ip_principle, apn_type
 * and is_bgd under tags 0, 1 and 2, and readFrom reads the same tags back, so both methods must
 * keep matching tag numbers.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class SdkConnMgrInfo extends JceStruct {

    /**
     * Create a new SdkConnMgrInfo.
     */
    public SdkConnMgrInfo()
    {
    }

    /**
     * Create a new SdkConnMgrInfo.
     */
    public SdkConnMgrInfo(byte ip_principle, byte apn_type, byte is_bgd)
    {
        this.ip_principle = ip_principle;
        this.apn_type = apn_type;
        this.is_bgd = is_bgd;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(ip_principle, 0);
        pOs.write(apn_type, 1);
        pOs.write(is_bgd, 2);
    }

    public final void readFrom(JceInputStream pIs)
    {
        // Each tag is optional, and the current value is passed as the default, so a missing tag
        // leaves the field unchanged (0 on a fresh instance).
        this.ip_principle = pIs.read(this.ip_principle, 0, false);
        this.apn_type = pIs.read(this.apn_type, 1, false);
        this.is_bgd = pIs.read(this.is_bgd, 2, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -1884394013142296911L;
    public byte ip_principle = 0;
    public byte apn_type = 0;
    public byte is_bgd = 0;

}
