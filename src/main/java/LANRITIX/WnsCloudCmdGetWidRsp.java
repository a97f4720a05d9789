/*
 * Encodes a wid at tag 0 plus two byte arrays, public_serverkey at tag 1 and encode_B2 at tag 2,
 * as a JCE struct. writeTo always emits wid and skips null arrays, and readFrom reads all three
 * tags as optional in the same ascending order.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCloudCmdGetWidRsp extends JceStruct {

    /**
     * Create a new WnsCloudCmdGetWidRsp.
     */
    public WnsCloudCmdGetWidRsp()
    {
    }

    /**
     * Create a new WnsCloudCmdGetWidRsp.
     */
    public WnsCloudCmdGetWidRsp(long wid, byte[] public_serverkey, byte[] encode_B2)
    {
        this.wid = wid;
        this.public_serverkey = public_serverkey;
        this.encode_B2 = encode_B2;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(wid, 0);
        if (public_serverkey != null)
        {
            pOs.write(public_serverkey, 1);
        }
        if (encode_B2 != null)
        {
            pOs.write(encode_B2, 2);
        }
    }

    /**
     * Static templates shared across instances and created on the first readFrom; each one-byte
     * array marks its tag as a byte-array field for the stream.
     */
    static byte[] defaultPublicServerkey;

    static byte[] defaultEncodeB2;

    public final void readFrom(JceInputStream pIs)
    {
        // Passing this.wid as the default keeps the current value when tag 0 is missing.
        this.wid = pIs.read(this.wid, 0, false);
        if (defaultPublicServerkey == null)
        {
            defaultPublicServerkey = new byte[1];
            defaultPublicServerkey[0] = 0;
        }
        this.public_serverkey = pIs.read(defaultPublicServerkey, 1, false);
        if (defaultEncodeB2 == null)
        {
            defaultEncodeB2 = new byte[1];
            defaultEncodeB2[0] = 0;
        }
        this.encode_B2 = pIs.read(defaultEncodeB2, 2, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -7343665777448504717L;
    public long wid = 0L;
    public byte[] public_serverkey = null;
    public byte[] encode_B2 = null;

}
