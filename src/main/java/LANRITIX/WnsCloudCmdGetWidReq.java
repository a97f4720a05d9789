/*
 * Pairs a long wid at tag 0 with a public_clientkey byte array at tag 1 for JCE encoding; writeTo
 * always writes wid but writes the key only when it is non-null.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCloudCmdGetWidReq extends JceStruct {

    /**
     * Create a new WnsCloudCmdGetWidReq.
     */
    public WnsCloudCmdGetWidReq()
    {
    }

    /**
     * Create a new WnsCloudCmdGetWidReq.
     */
    public WnsCloudCmdGetWidReq(long wid, byte[] public_clientkey)
    {
        this.wid = wid;
        this.public_clientkey = public_clientkey;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(wid, 0);
        if (public_clientkey != null)
        {
            pOs.write(public_clientkey, 1);
        }
    }

    /**
     * Shared one-byte template, created lazily on the first readFrom, that tells the stream to
     * decode tag 1 as bytes.
     */
    static byte[] defaultPublicClientkey;

    public final void readFrom(JceInputStream pIs)
    {
        // Tag 0 is optional, so an absent wid keeps the current value, 0L on a fresh instance.
        this.wid = pIs.read(this.wid, 0, false);
        if (defaultPublicClientkey == null)
        {
            defaultPublicClientkey = new byte[1];
            defaultPublicClientkey[0] = 0;
        }
        this.public_clientkey = pIs.read(defaultPublicClientkey, 1, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = 3084318434146572694L;
    public long wid = 0L;
    public byte[] public_clientkey = null;

}
