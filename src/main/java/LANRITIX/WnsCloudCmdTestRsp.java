/*
 * Holds one string at JCE tag 0, using the same layout as the test request: it is skipped on write
 * when null and is optional on read.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCloudCmdTestRsp extends JceStruct {

    /**
     * Create a new WnsCloudCmdTestRsp.
     */
    public WnsCloudCmdTestRsp()
    {
    }

    /**
     * Create a new WnsCloudCmdTestRsp.
     */
    public WnsCloudCmdTestRsp(String buffer)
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
     * An empty default means a new instance emits tag 0 with no characters.
     */
    public String buffer = "";

}
