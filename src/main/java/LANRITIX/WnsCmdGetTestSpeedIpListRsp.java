/*
 * Carries a list of WnsSpeedTestIpInfo entries at JCE tag 0; writeTo skips a null list, and
 * readFrom decodes the tag as optional against a shared template list.
 */
package LANRITIX;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.ArrayList;

public final class WnsCmdGetTestSpeedIpListRsp extends JceStruct {

    /**
     * Create a new WnsCmdGetTestSpeedIpListRsp.
     */
    public WnsCmdGetTestSpeedIpListRsp()
    {
    }

    /**
     * Create a new WnsCmdGetTestSpeedIpListRsp.
     */
    public WnsCmdGetTestSpeedIpListRsp(ArrayList<WnsSpeedTestIpInfo> test_ip_info)
    {
        this.test_ip_info = test_ip_info;
    }

    public final void writeTo(JceOutputStream pOs)
    {
        if (test_ip_info != null)
        {
            pOs.write(test_ip_info, 0);
        }
    }

    /**
     * Built once on the first readFrom with a single default element and shared by all instances;
     * the stream uses that element's type to decode each list entry.
     */
    static ArrayList<WnsSpeedTestIpInfo> defaultTestIpInfo;

    public final void readFrom(JceInputStream pIs)
    {
        if (defaultTestIpInfo == null)
        {
            defaultTestIpInfo = new ArrayList<WnsSpeedTestIpInfo>();
            {
                WnsSpeedTestIpInfo info = new WnsSpeedTestIpInfo();
                defaultTestIpInfo.add(info);
            }
        }
        // The stream returns an untyped result, so it is cast back to the element list type.
        this.test_ip_info = (ArrayList<WnsSpeedTestIpInfo>) pIs.read(defaultTestIpInfo, 0, false);
    }

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = -9130426144578804339L;
    public ArrayList<WnsSpeedTestIpInfo> test_ip_info = null;

}
