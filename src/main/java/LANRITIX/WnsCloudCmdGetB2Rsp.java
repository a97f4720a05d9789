/*
 * Carries two byte arrays through JCE encoding, GTKEY_B2 under tag 1 and B2 under tag 2; writeTo
 * omits any array that is null, and readFrom reads both tags as optional.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public final class WnsCloudCmdGetB2Rsp extends JceStruct {

    /**
     * Create a new WnsCloudCmdGetB2Rsp.
     */
    public WnsCloudCmdGetB2Rsp()
    {
    }

    /**
     * Create a new WnsCloudCmdGetB2Rsp.
     */
    public WnsCloudCmdGetB2Rsp(byte[] GTKEY_B2, byte[] B2)
    {
        this.GTKEY_B2 = GTKEY_B2;
        this.B2 = B2;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (GTKEY_B2 != null)
        {
            pOs.write(GTKEY_B2, 1);
        }
        if (B2 != null)
        {
            pOs.write(B2, 2);
        }
    }

    /**
     * One-byte array shared by every instance and built on the first readFrom; it is passed to the
     * stream as the byte-array template for tag 1, as defaultB2 is for tag 2.
     */
    static byte[] defaultGtkeyB2;

    static byte[] defaultB2;

    public final void readFrom(JceInputStream pIs)
    {
        if (defaultGtkeyB2 == null)
        {
            defaultGtkeyB2 = new byte[1];
            defaultGtkeyB2[0] = 0;
        }
        this.GTKEY_B2 = pIs.read(defaultGtkeyB2, 1, false);
        if (defaultB2 == null)
        {
            defaultB2 = new byte[1];
            defaultB2[0] = 0;
        }
        this.B2 = pIs.read(defaultB2, 2, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -8106234951084618008L;
    public byte[] GTKEY_B2 = null;
    public byte[] B2 = null;

}
