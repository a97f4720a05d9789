/*
 * Encodes a single apn byte at JCE tag 0.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCmdGetTestSpeedIpListReq extends JceStruct {

    /**
     * Create a new WnsCmdGetTestSpeedIpListReq.
     */
    public WnsCmdGetTestSpeedIpListReq()
    {
    }

    /**
     * Create a new WnsCmdGetTestSpeedIpListReq.
     */
    public WnsCmdGetTestSpeedIpListReq(byte apn)
    {
        this.apn = apn;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(apn, 0);
    }

    public final void readFrom(JceInputStream pIs)
    {
        // The true flag makes tag 0 required: if the incoming data lacks it, the stream throws a
        // decode error rather than keeping the current value.
        this.apn = pIs.read(this.apn, 0, true);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -136642792557354730L;
    public byte apn = 0;

}
