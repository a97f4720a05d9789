/*
 * Encodes a handshake response across JCE tags 0 to 4: the int type, a list of WnsIpInfo
 * redirects, the uprinciple byte, a clientinfo string and the cross_opr byte. writeTo always emits
 * the numeric fields and skips the list or the string when null. readFrom reads every tag as
 * optional in ascending order, so a missing numeric tag keeps the field's current value.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class WnsCmdHandShakeRsp extends JceStruct {

    /**
     * Create a new WnsCmdHandShakeRsp.
     */
    public WnsCmdHandShakeRsp()
    {
    }

    /**
     * Create a new WnsCmdHandShakeRsp.
     */
    public WnsCmdHandShakeRsp(int type, ArrayList<WnsIpInfo> redirect, byte uprinciple, String clientinfo, byte cross_opr)
    {
        this.type = type;
        this.redirect = redirect;
        this.uprinciple = uprinciple;
        this.clientinfo = clientinfo;
        this.cross_opr = cross_opr;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        pOs.write(type, 0);
        if (redirect != null)
        {
            pOs.write(redirect, 1);
        }
        pOs.write(uprinciple, 2);
        if (clientinfo != null)
        {
            pOs.write(clientinfo, 3);
        }
        pOs.write(cross_opr, 4);
    }

    /**
     * Template list holding one default WnsIpInfo, built on the first readFrom and shared by all
     * instances, so the stream knows the element type for tag 1.
     */
    static ArrayList<WnsIpInfo> defaultRedirect;

    public final void readFrom(JceInputStream pIs)
    {
        this.type = pIs.read(this.type, 0, false);
        if (defaultRedirect == null)
        {
            defaultRedirect = new ArrayList<WnsIpInfo>();
            {
                WnsIpInfo info = new WnsIpInfo();
                defaultRedirect.add(info);
            }
        }
        this.redirect = (ArrayList<WnsIpInfo>) pIs.read(defaultRedirect, 1, false);
        this.uprinciple = pIs.read(this.uprinciple, 2, false);
        // readString takes no default, so the value for an absent tag 3 comes from the stream and
        // not from the empty-string field initializer.
        this.clientinfo = pIs.readString(3, false);
        this.cross_opr = pIs.read(this.cross_opr, 4, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -7035881059500765028L;
    public int type = 0;
    public ArrayList<WnsIpInfo> redirect = null;
    public byte uprinciple = 0;
    public String clientinfo = "";
    public byte cross_opr = 0;

}
