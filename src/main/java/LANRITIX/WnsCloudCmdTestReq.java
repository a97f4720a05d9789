/*
 * Wraps a single string, buffer, at JCE tag 0; writeTo omits it when null, and readFrom reads it
 * as optional.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCloudCmdTestReq extends JceStruct {

    /**
     * Create a new WnsCloudCmdTestReq.
     */
    public WnsCloudCmdTestReq()
    {
    }

    /**
     * Create a new WnsCloudCmdTestReq.
     */
    public WnsCloudCmdTestReq(String buffer)
    {
        this.buffer = buffer;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (buffer != null)
        {
            pOs.write(buffer, 0);
        }
    }

    public final void readFrom(JceInputStream pIs)
    {
        this.buffer = pIs.readString(0, false);
    }

    /**
     * Starts empty rather than null, so a fresh instance still writes tag 0.
     */
    public String buffer = "";

}
