/*
 * Holds four long values, conect, upstream, downstram and accepy, at JCE tags 0 to 3. writeTo
 * always writes all four, and readFrom marks each tag required, so any incomplete input makes
 * decoding throw.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsSpeedLatencyInfo extends JceStruct {

    /**
     * Create a new WnsSpeedLatencyInfo.
     */
    public WnsSpeedLatencyInfo()
    {
    }

    /**
     * Create a new WnsSpeedLatencyInfo.
     */
    public WnsSpeedLatencyInfo(long conect, long upstream, long downstram, long accepy)
    {
        this.conect = conect;
        this.upstream = upstream;
        this.downstram = downstram;
        this.accepy = accepy;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(conect, 0);
        pOs.write(upstream, 1);
        pOs.write(downstram, 2);
        pOs.write(accepy, 3);
    }

    public final void readFrom(JceInputStream pIs)
    {
        // A required read returns the decoded value when the tag is present and throws when it is
        // absent, so the field initializers apply only to instances that are never read.
        this.conect = pIs.read(this.conect, 0, true);
        this.upstream = pIs.read(this.upstream, 1, true);
        this.downstram = pIs.read(this.downstram, 2, true);
        this.accepy = pIs.read(this.accepy, 3, true);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = 4989523863025720952L;
    public long conect = 0L;
    public long upstream = 0L;
    public long downstram = 0L;
    public long accepy = 0L;

}
